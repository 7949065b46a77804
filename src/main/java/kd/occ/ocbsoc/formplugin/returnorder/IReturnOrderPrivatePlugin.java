package kd.occ.ocbsoc.formplugin.returnorder;

/**
 * 退货申请单插件标记接口。
 */
public interface IReturnOrderPrivatePlugin {
}
