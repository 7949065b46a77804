// Stand-in for the platform: how a shown form is placed.
package kd.bos.form;

public enum ShowType {
    Floating, InContainer, MainNewTabPage, Modal, NonModal, NewWindow, InCurrentForm
}
