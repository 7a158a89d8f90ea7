/*
 * Tests the receipt packer and parser against a local BankServer. The server serves a summary file
 * with two rows and a header-only file over SFTP and HTTP. Setup writes a properties file with
 * three logins and points receipt.config at it: dlb1 uses SFTP, dlb2 the front end, and dlb3 SFTP
 * with a wrong password. Frames are checked by reading their length prefix and XML. Parser cases
 * cover success, each failing succ_flag, bad, empty and absent file names, and a refused login.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bankserver.BankServer;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReceiptUtilTest {
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Name of the summary file in the served folder. Summary replies point the parser at it
     * through file_name.
     */
    private static final String SUMMARY = "DLB_6222_20261201.txt";
    private static final DownloadListTask SFTP_TASK = new DownloadListTask("dlb1", "6222", LocalDate.of(2026, 12, 1));
    private static final DownloadListTask FRONT_END_TASK = new DownloadListTask("dlb2", "6222", LocalDate.of(2026, 12, 1));
    @TempDir
    static Path dir;
    private static BankServer bank;

    @BeforeAll
    static void startBank() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("bank"));
        // Written in GBK with a header row and two data rows. Their seventh column holds HS001 and
        // HS002, the serial numbers the detail tests expect.
        Files.writeString(folder.resolve(SUMMARY), "账号|日期|时间|对方账号|对方户名|金额|主机流水号|摘要\n"
                + "6222|20261201|0930|6333|海港公司|1.00|HS001|货款\n6222|20261201|1410|6444|物流公司|2.00|HS002|运费\n", GBK);
        // Header only, so it yields no data rows; the parser reports it as empty.
        Files.writeString(folder.resolve("header.txt"), "账号|日期|时间|对方账号|对方户名|金额|主机流水号|摘要\n", GBK);
        // Port 0 lets the system pick free ports, which are read back just below for the config.
        bank = new BankServer(folder, 0, 0, "u", "p");
        int port = bank.getSftpPort();
        Path settings = Files.writeString(dir.resolve("receipt.properties"), String.join("\n",
                "receipt.backupRoot=" + dir.resolve("bak"),
                "receipt.frontEndUrl=http://127.0.0.1:" + bank.getHttpPort() + "/receipt",
                "dlb1.cms_corp_no=C01", "dlb1.receiptAchieveWay=sftp", "dlb1.address=127.0.0.1", "dlb1.port=" + port, "dlb1.user=u", "dlb1.password=p",
                "dlb2.receiptAchieveWay=bank_login",
                "dlb3.receiptAchieveWay=sftp", "dlb3.address=127.0.0.1", "dlb3.port=" + port, "dlb3.user=u", "dlb3.password=wrong"));
        // EBConfigBuilder reads this path again on every call, so setting it once before the tests
        // is enough. stopBank clears it afterwards.
        System.setProperty("receipt.config", settings.toString());
    }

    @AfterAll
    static void stopBank() throws Exception {
        bank.close();
        System.clearProperty("receipt.config");
    }

    /** Reads the frame back: the 10-digit length counts the UTF-8 bytes of all after it. */
    private static Element readFrame(String frame) throws Exception {
        // The prefix is compared with the UTF-8 byte count, not the character count, so any
        // non-ASCII text would make the two differ.
        String rest = frame.substring(10);
        assertEquals(rest.getBytes(StandardCharsets.UTF_8).length, Integer.parseInt(frame.substring(0, 10)));
        // The two characters after the length are 00, and the XML begins at <ap>; substring(2)
        // drops the 00 before parsing.
        assertTrue(rest.startsWith("00<ap>"));
        return new SAXBuilder().build(new StringReader(rest.substring(2))).getRootElement();
    }

    private static String reply(String succFlag, String body) {
        // The reply has twelve characters ahead of the XML declaration, and the parsers receive
        // the whole string, those characters included.
        return "000000000000<?xml version=\"1.0\" encoding=\"GBK\"?><ap><head><succ_flag>" + succFlag + "</succ_flag></head><body>" + body + "</body></ap>";
    }

    private static String receiptReply(String succFlag, String reportFileFlag) {
        // ReportFileFlag 0 together with ErrInfo is the no-receipt case. The success test expects
        // neither ErrInfo nor ReportFileFlag in the result.
        return reply(succFlag, "<pay_acno>6333</pay_acno><tr_acdt>20261201</tr_acdt><host_serial_no>HS001</host_serial_no><rcv_acno>6222</rcv_acno>"
                + "<amt>1.00</amt><crdr_flag>D</crdr_flag><ReportFileFlag>" + reportFileFlag + "</ReportFileFlag><ErrInfo>无此回单</ErrInfo><ReportFileName>HS001.pdf</ReportFileName>");
    }

    private static String summaryReply(String succFlag, String fileName) {
        return reply(succFlag, "<file_name>" + fileName + "</file_name>");
    }

    private static String message(Runnable job) {
        // Returns the message of the thrown ReceiptException. The test fails if the job throws
        // nothing or throws another type.
        return assertThrows(ReceiptException.class, job::run).getMessage();
    }

    @Test
    void detailtPackFramesTheSummaryQuery() throws Exception {
        Element root = readFrame(ReceiptPacker.detailtPack(SFTP_TASK));
        // The tr_code, file_flag 0 and one day used as both start and end mark the summary query.
        // C01 comes from dlb1's cms_corp_no setting.
        assertEquals("416B200110A", root.getChild("head").getChildText("tr_code"));
        assertEquals("0", root.getChild("head").getChildText("file_flag"));
        Element body = root.getChild("body");
        assertEquals("6222", body.getChildText("acno"));
        assertEquals("20261201", body.getChildText("start_date"));
        assertEquals("20261201", body.getChildText("end_date"));
        assertEquals("C01", body.getChildText("cms_corp_no"));
    }

    @Test
    void receiptPackFramesTheSingleReceiptQuery() throws Exception {
        Element root = readFrame(ReceiptPacker.receiptPack(SFTP_TASK, "HS001"));
        assertEquals("416B3012", root.getChild("head").getChildText("tr_code"));
        // file_flag is 1 here, against 0 for the summary query.
        assertEquals("1", root.getChild("head").getChildText("file_flag"));
        Element body = root.getChild("body");
        assertEquals("20261201", body.getChildText("tr_acdt"));
        assertEquals("6222", body.getChildText("acno"));
        assertEquals("HS001", body.getChildText("host_serial_no"));
    }

    @Test
    void receiptParserReadsTheSevenFields() {
        // Map equality means exactly these seven keys are returned.
        assertEquals(Map.of("pay_acno", "6333", "tr_acdt", "20261201", "host_serial_no", "HS001", "rcv_acno", "6222", "amt", "1.00",
                "crdr_flag", "D", "ReportFileName", "HS001.pdf"), ReceiptParser.receiptParser(receiptReply("0", "1")));
    }

    @Test
    void receiptParserRejectsFailedReplies() {
        // One case per rejection: empty input, succ_flag 8, succ_flag E and ReportFileFlag 0. Each
        // message is matched by a fragment of its text.
        assertTrue(message(() -> ReceiptParser.receiptParser("")).contains("响应报文为空"));
        assertTrue(message(() -> ReceiptParser.receiptParser(receiptReply("8", "1"))).contains("查询结果未知"));
        assertTrue(message(() -> ReceiptParser.receiptParser(receiptReply("E", "1"))).contains("交易失败"));
        assertTrue(message(() -> ReceiptParser.receiptParser(receiptReply("0", "0"))).contains("无此回单"));
    }

    @Test
    void detailParserFetchesTheSummaryBySftp() {
        assertEquals(List.of("HS001", "HS002"), ReceiptParser.detailParser(SFTP_TASK, summaryReply("0", SUMMARY)));
        // After parsing, no copy of the summary is left in the backup folder for DLB_DC, account
        // 6222 and that day.
        assertFalse(Files.exists(dir.resolve("bak/DLB_DC/6222/2026-12-01").resolve(SUMMARY)));
    }

    @Test
    void detailParserFetchesTheSummaryFromTheFrontEnd() {
        // Same rows through dlb2, whose bank_login way fetches the file over HTTP instead of SFTP.
        assertEquals(List.of("HS001", "HS002"), ReceiptParser.detailParser(FRONT_END_TASK, summaryReply("0", SUMMARY)));
        assertFalse(Files.exists(dir.resolve("bak/DLB_DC/6222/2026-12-01").resolve(SUMMARY)));
    }

    @Test
    void detailParserRejectsFailedRepliesAndFiles() {
        assertTrue(message(() -> ReceiptParser.detailParser(SFTP_TASK, summaryReply("8", SUMMARY))).contains("查询结果未知"));
        String failed = summaryReply("E", SUMMARY);
        // For succ_flag E the whole reply text must appear in the message.
        assertTrue(message(() -> ReceiptParser.detailParser(SFTP_TASK, failed)).contains(failed));
        // A file name with a parent-folder part is refused as not valid.
        assertTrue(message(() -> ReceiptParser.detailParser(SFTP_TASK, summaryReply("0", "../" + SUMMARY))).contains("不合法"));
        // header.txt exists but has no data rows, so the parser reports it as empty instead of
        // returning an empty list.
        assertTrue(message(() -> ReceiptParser.detailParser(SFTP_TASK, summaryReply("0", "header.txt"))).contains("为空"));
        // A file the server lacks gives an empty list, not an error, over both SFTP and HTTP.
        assertEquals(List.of(), ReceiptParser.detailParser(SFTP_TASK, summaryReply("0", "absent.txt")));
        assertEquals(List.of(), ReceiptParser.detailParser(FRONT_END_TASK, summaryReply("0", "absent.txt")));
        DownloadListTask wrongPassword = new DownloadListTask("dlb3", "6222", LocalDate.of(2026, 12, 1));
        // dlb3's wrong password fails the SFTP login, and the message names SFTP.
        assertTrue(message(() -> ReceiptParser.detailParser(wrongPassword, summaryReply("0", SUMMARY))).contains("SFTP"));
    }
}
