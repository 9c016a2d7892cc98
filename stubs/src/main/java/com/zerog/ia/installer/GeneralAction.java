// Stand-in for InstallAnywhere's GeneralAction (IA runtime): the base of the general actions.
package com.zerog.ia.installer;

public abstract class GeneralAction extends Action {
}
