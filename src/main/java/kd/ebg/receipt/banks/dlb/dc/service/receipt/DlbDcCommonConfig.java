/*
 * The field is set only by reflection, so renaming it changes the property key it is read from.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt;

/**
 * @decription 大连银行配置，由EBConfigBuilder按银行登录填充
 */
public class DlbDcCommonConfig {
    //集团客户号
    private String cms_corp_no;

    public String getCms_corp_no() {
        return cms_corp_no;
    }
}
