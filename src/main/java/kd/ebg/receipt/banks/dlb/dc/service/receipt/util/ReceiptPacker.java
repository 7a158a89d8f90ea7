/*
 * Builds the two request messages used to fetch receipts: a summary query for one account on the
 * task's transaction date, and a single-receipt query keyed by a host serial number. Each builder
 * puts a header from headPack and its own body under an "ap" root. It serializes the tree as GBK
 * with the XML declaration removed, then prefixes the 10-digit length from xmlHead followed by
 * "00". ReceiptParser strips a 12-character prefix of the same shape from responses before
 * parsing.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt.util;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.DlbDcCommonConfig;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

import org.jdom2.Element;

/**
 * @decription 大连银行交易指令报文
 */
public class ReceiptPacker {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptPacker.class);

    //概要查询
    public static String detailtPack(DownloadListTask task) {
        String tr_code = "416B200110A";
        // The config is looked up by the task's bank login and supplies the body's cms_corp_no;
        // headPack always leaves its own cms_corp_no element empty.
        DlbDcCommonConfig config = (DlbDcCommonConfig) EBConfigBuilder.getInstance().buildConfig(DlbDcCommonConfig.class, task.getBankLoginId());
        String acno = task.getAccNo();
        // Start and end are both the task's transaction date in yyyyMMdd form, so the summary
        // covers exactly one day.
        String start_date = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String end_date = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        String cms_corp_no = config.getCms_corp_no();
        //root元素
        Element root = JDomExtUtils.createRoot("ap");
        //头报文
        JDomUtils.addChild(root, headPack(tr_code, "0"));
        //正文
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "cur_code", "01");
        JDomUtils.addChild(body, "acno", acno);
        JDomUtils.addChild(body, "start_date", start_date);
        JDomUtils.addChild(body, "end_date", end_date);
        JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);
        String request = null;
        try {
            request = JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK");
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("root转换成String异常；", "ReceiptPacker_0", "ebg-receipt-banks-dlb-dc", new Object[0]), e);
        }
        // Removing the declaration puts the length prefix and "00" directly before the ap element;
        // replace only matches this exact text, with double quotes and GBK as written by the
        // serializer call above.
        request = request.replace("<?xml version=\"1.0\" encoding=\"GBK\"?>", "");
        // The length is taken from the stripped body, so the removed declaration is not counted.
        return xmlHead(request) + "00" + request;
    }

    public static String receiptPack(DownloadListTask task, String host_serial_no) {
        String tr_code = "416B3012";
        String acno = task.getAccNo();
        String tr_acdt = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        Element root = JDomExtUtils.createRoot("ap");
        // file_flag is "1" here, while the summary query passes "0"; the body needs no config
        // lookup.
        JDomUtils.addChild(root, headPack(tr_code, "1"));
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "tr_acdt", tr_acdt);
        JDomUtils.addChild(body, "acno", acno);
        JDomUtils.addChild(body, "host_serial_no", host_serial_no);
        String request = null;
        try {
            request = JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK");
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("root转换成String异常；", "ReceiptPacker_0", "ebg-receipt-banks-dlb-dc", new Object[0]), e);
        }
        request = request.replace("<?xml version=\"1.0\" encoding=\"GBK\"?>", "");
        return xmlHead(request) + "00" + request;
    }


    /**
     * A new head is built on every call, so req_no, tr_acdt and tr_time reflect the moment of
     * packing.
     */
    public static Element headPack(String tr_code, String file_flag) {
        String randomNum = Sequence.gen16NumSequence() + "";
        // req_no is the first three digits of the sequence plus a 17-character millisecond
        // timestamp, 20 characters in total.
        randomNum = randomNum.substring(0, 3);
        String localTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
        String req_no = randomNum + localTime;
        String tr_acdt = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String tr_time = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
        Element head = new Element("head");
        JDomUtils.addChild(head, "tr_code", tr_code);
        //集团客户号
        JDomUtils.addChild(head, "cms_corp_no", "");
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", req_no);
        JDomUtils.addChild(head, "tr_acdt", tr_acdt);
        JDomUtils.addChild(head, "tr_time", tr_time);
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "0");
        JDomUtils.addChild(head, "file_flag", file_flag);
        JDomUtils.addChild(head, "Reserved1", "");
        JDomUtils.addChild(head, "Reserved", "");
        return head;
    }

    /**
     * 10位
     */
    public static String xmlHead(String request) {
        // Counts the UTF-8 bytes of the body plus the two characters of "00"; for example, a
        // 120-byte body gives 122, which the loop pads to "0000000122".
        String msgLen = String.valueOf(request.getBytes(StandardCharsets.UTF_8).length + "00".length());
        String requestLen = msgLen;
        try {
            // Left-pads with zeros up to 10 characters; a length of 10 or more digits is returned
            // unchanged.
            for (int i = 0; i < 10 - msgLen.length(); i++) {
                requestLen = "0" + requestLen;
            }
            return requestLen;
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
    }

}
