// Stand-in for the platform: a form plug-in (what CloseCallBack and ConfirmCallBackListener name).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
