// Stand-in for the platform: base class of the conversion (push) plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;

    public AbstractConvertPlugIn() {
    }

    /** Called by the conversion engine once the target bills are built. */
    public void afterConvert(AfterConvertEventArgs e) {
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** Internal: set by the conversion engine (kd.bos.stub.Convert). */
    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }
}
