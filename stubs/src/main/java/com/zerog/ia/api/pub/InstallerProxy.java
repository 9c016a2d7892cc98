// Stand-in for InstallAnywhere's custom code API (com.zerog.ia.api.pub): the proxy that
// custom code actions use to read and set install variables. The variables live in VariableManager.
package com.zerog.ia.api.pub;

import com.zerog.ia.installer.util.VariableManager;

import java.util.Enumeration;

public class InstallerProxy {
    public String substitute(String text) {
        return VariableManager.getInstance().substitute(text);
    }

    public void setVariable(String name, Object value) {
        VariableManager.getInstance().setVariable(name, value);
    }

    public Enumeration<String> getVariables() {
        return VariableManager.getInstance().getVariableNames();
    }

    public Object getService(Class<?> service) {
        return service == CustomError.class ? new CustomError() : null;
    }
}
