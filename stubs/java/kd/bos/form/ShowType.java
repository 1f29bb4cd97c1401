// Stand-in for the Kingdee Cosmic platform: how a form is shown (the host opens every kind the same way)
package kd.bos.form;

public enum ShowType {
	MainNewTabPage, Modal, NonModal, NewWindow, InContainer, Floating, InCurrentForm
}
