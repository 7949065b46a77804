package kd.occ.ocbsoc.formplugin.basedata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.fileservice.impl.AttachmentFileService;
import kd.occ.ocbsoc.formplugin.ConsoleRun;

public class ContractPreviewTest {

    private static final String DATA = "{\"bos_user\":[{\"id\":10,\"dateformat\":\"dd/MM/yyyy\"}],"
        + "\"ocbsoc_contracttpl\":[{\"id\":7,\"name\":\"标准合同\",\"url\":\"/tpl/test-contract.docx\"},{\"id\":8}],"
        + "\"bd_currency\":[{\"id\":1,\"name\":\"人民币\",\"priceprecision\":2,\"sign\":\"¥\"}],"
        + "\"bd_measureunits\":[{\"id\":21,\"name\":\"件\",\"precision\":1}],"
        + "\"bd_material\":[{\"id\":31,\"number\":\"M-001\",\"masterid\":31}],"
        + "\"ocbsoc_contract\":[{\"id\":101,\"billno\":\"HT-T1\",\"template\":7,\"bizdate\":\"2024-03-05\",\"currency\":1,"
        + "\"billentry\":[{\"material\":31,\"materialname\":\"钢板\",\"qty\":3,\"unit\":21,\"priceandtax\":120.5,\"amountandtax\":361.5}]},"
        + "{\"id\":102,\"billno\":\"HT-T2\",\"template\":8},"
        + "{\"id\":103,\"billno\":\"HT-T3\",\"template\":7,\"iselecsignature\":true}],"
        + "\"bos_attachment\":[{\"finterid\":\"103\",\"fbilltype\":\"ocbsoc_contract\",\"fattachmentpanel\":\"signattachment\","
        + "\"fattachmentname\":\"盖章版.pdf\"}]}";
    private static final String[] FILES = {"/ocbsoc_contract/7/HT-T1.docx", "/ocbsoc_contract/7/HT-T3.docx"};
    private static final String MARKS = "bookmarks variable_billno variable_bizdate variable_currency variable_template variable_billentry variable_nosuch title\n";

    private static String open(int billId) {
        return "login 10\nopen ocbsoc_contractpreview kd.occ.ocbsoc.formplugin.basedata.ContractPreview"
            + " entityId=ocbsoc_contract billId=" + billId + "\n";
    }

    private static String run(String script) {
        return ConsoleRun.run(DATA, script);
    }

    @Before
    @After
    public void clearFiles() {
        for (String f : FILES) {
            new AttachmentFileService().delete(f);
        }
    }

    @Test
    public void cp1FreshTemplateAsksForBookmarksASavedCopyOpensAsIs() {
        String out = run(open(101) + "click bar_save\ndocsave\nclose\n" + open(101));
        int second = out.lastIndexOf("[open]");
        assertTrue(out, out.substring(0, second).contains("kd-stub-files/tpl/test-contract.docx\n[weboffice] bookmarks requested id=replaceMark"));
        assertTrue(out, out.substring(second).contains("kd-stub-files/ocbsoc_contract/7/HT-T1.docx (stored file)"));
        assertFalse(out, out.substring(second).contains("bookmarks requested"));
    }

    @Test
    public void cp1TemplateWithoutFileIsRefused() {
        String out = run(open(102));
        assertTrue(out, out.contains("[exception] KDBizException: 获取模板文件信息失败，请维护模板文件信息"));
        assertFalse(out, out.contains("[weboffice] open"));
    }

    @Test
    public void cp2BookmarksAreFilledFromTheBillInTheUsersDateFormat() {
        String out = run(open(101) + MARKS);
        assertTrue(out, out.contains("[weboffice] table variable_billentry: 2 rows\n  [序号, 物料编码, 物料名称, 数量, 计量单位, 含税单价, 价税合计]\n"
            + "  [1, M-001, 钢板, 3.0, 件, ¥120.50, ¥361.50]\n[weboffice] mark variable_billno = HT-T1\n"
            + "[weboffice] mark variable_bizdate = 05/03/2024\n[weboffice] mark variable_currency = 人民币\n"
            + "[weboffice] mark variable_template = 标准合同\n[weboffice] mark variable_nosuch = \n"));
        assertFalse(out, out.contains("mark title"));
    }

    @Test
    public void cp3ReloadRebuildsFromTheTemplateOnlyOnYes() {
        String out = run(open(101) + "click bar_reload\nconfirm No\nclick bar_reload\nconfirm Yes\n");
        int yes = out.indexOf("> confirm Yes");
        assertFalse(out, out.substring(out.indexOf("> confirm No"), yes).contains("[weboffice]"));
        assertTrue(out, out.substring(yes).contains("[weboffice] close file:"));
        assertTrue(out, out.substring(yes).contains("tpl/test-contract.docx\n[weboffice] bookmarks requested id=replaceMark"));
    }

    @Test
    public void cp4SavedDocumentReplacesTheBillsFileWithoutAttachment() {
        String out = run(open(101) + MARKS + "click bar_save\ndocsave first\nclick bar_save\ndocsave second\n"
            + "file " + FILES[0] + "\nstore bos_attachment\n");
        assertTrue(out, out.contains("[success] 保存成功"));
        assertTrue(out, out.contains("  variable_billno: HT-T1\n  variable_bizdate: 05/03/2024\n"));
        assertTrue(out, out.contains("  first\n  second\n> store"));
        assertFalse(out, out.contains("finterid=101"));
    }

    @Test
    public void cp5SignatureAttachmentIsLinkedOnceForAnElectronicContract() {
        String out = run(open(101) + MARKS + "click bar_attachment\ndocsave\nclick bar_attachment\ndocsave\nclose\n"
            + open(103) + "click bar_attachment\ndocsave\nstore bos_attachment\n");
        assertTrue(out, out.contains("[success] 生成附件成功"));
        assertTrue(out, out.contains("[error] 生成附件失败，使用电子签章的合同仅允许上传一份附件"));
        assertTrue(out, out.contains("finterid=101, fbilltype=ocbsoc_contract, fattachmentpanel=signattachment, "
            + "fattachmentname=HT-T1.docx, fnumber=webofficeap-1, furl=" + FILES[0]));
        assertFalse(out, out.contains("fattachmentname=HT-T3.docx"));
        assertTrue(out, out.split("\\[store\\] bos_attachment").length == 3); // replaced, not added
    }

    @Test
    public void cp6DownloadGoesToTheClientOnly() {
        String out = run(open(101) + "click download\nfile " + FILES[0] + "\n");
        assertTrue(out, out.contains("[weboffice] download file:"));
        assertTrue(out, out.contains("[file] " + FILES[0] + " not found"));
    }
}
