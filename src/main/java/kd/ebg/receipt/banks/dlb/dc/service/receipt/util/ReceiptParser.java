/*
 * Interprets the bank's responses to the two queries that ReceiptPacker builds, and turns the
 * summary query into a list of host serial numbers. detailParser checks the header's succ_flag and
 * hands the returned file name to fileDownloadAndparse. That method fetches the summary file into
 * a local folder, by SFTP or by the bank-login download API depending on configuration, then
 * parseFileContent reads one serial number per data line and deletes the file. receiptParser
 * checks the same flag for a single-receipt response and returns its fields in a map. Failures
 * detected here are raised as ReceiptException.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt.util;

import com.jcraft.jsch.ChannelSftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom2.Element;

/**
 * @desription 大连银行回单查询报文解析
 */
public class ReceiptParser {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(ReceiptParser.class);

    /**
     * @desription 概要查询报文解析，下载明细
     */
    public static List<String> detailParser(DownloadListTask task, String response) {
        // Only the empty string is rejected here; the code below expects at least the 12-character
        // length prefix.
        if ("".equals(response)) {
            throw new ReceiptException(ResManager.loadKDString("响应报文为空", "ReceiptParser_0", "ebg-receipt-banks-dlb-dc", new Object[0]));
        }
        // The first 12 characters are the 10-digit length and the two-character field that
        // ReceiptPacker also writes, so parsing starts at the ap element.
        Element root = JDomExtUtils.str2DocGBK(response.substring(12)).getRootElement();
        Element head = JDomExtUtils.getChildElement(root, "head");
        // Per the branch comments, "0" is success and "8" is an unknown outcome; any other value
        // is a failure, and both non-success branches put the whole response in the exception
        // message.
        String succ_flag = JDomUtils.getUnNullChildElement(head, "succ_flag").getTextTrim();
        if ("0".equalsIgnoreCase(succ_flag)) {
            //查询成功，下载明细概要文件
            Element body = JDomExtUtils.getChildElement(root, "body");
            // file_name comes from the bank response and is later joined to a local path, which is
            // why fileDownloadAndparse validates it before downloading.
            String file_name = JDomUtils.getUnNullChildElement(body, "file_name").getTextTrim();
            // Returns the host serial numbers from the summary file, or an empty list when the file
            // was not downloaded.
            return fileDownloadAndparse(task, file_name);
        } else if ("8".equalsIgnoreCase(succ_flag)) {
            //查询结果未知，需要查证处理
            throw new ReceiptException(String.format(ResManager.loadKDString("查询结果未知，需要查证处理：%s。", "ReceiptParser_9", "ebg-receipt-banks-dlb-dc", new Object[0]), response));
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("交易失败：%s。", "ReceiptParser_2", "ebg-receipt-banks-dlb-dc", new Object[0]), response));
        }
    }

    public static Map<String, String> receiptParser(String response) {
        if (response.equals("")) {
            throw new ReceiptException(ResManager.loadKDString("响应报文为空", "ReceiptParser_0", "ebg-receipt-banks-dlb-dc", new Object[0]));
        }
        Map<String, String> map = new HashMap<>();
        Element root = JDomExtUtils.str2DocGBK(response.substring(12)).getRootElement();
        Element head = JDomExtUtils.getChildElement(root, "head");
        String succ_flag = JDomUtils.getUnNullChildElement(head, "succ_flag").getTextTrim();
        // Body fields are extracted before succ_flag is tested, so they are read even for
        // responses that then end in an exception.
        Element body = JDomExtUtils.getChildElement(root, "body");
        //回单信息
        //付方账号
        String pay_acno = JDomUtils.getUnNullChildElement(body, "pay_acno").getTextTrim();
        //交易日期
        String tr_acdt = JDomUtils.getUnNullChildElement(body, "tr_acdt").getTextTrim();
        // 主机交易流水号
        String host_serial_no = JDomUtils.getUnNullChildElement(body, "host_serial_no").getTextTrim();
        //收方账号
        String rcv_acno = JDomUtils.getUnNullChildElement(body, "rcv_acno").getTextTrim();
        //交易金额，交易金额，轧差金额，单位；圆(币种为人民币时)或元(币种为人民币以外的其他币种时)
        String amt = JDomUtils.getUnNullChildElement(body, "amt").getTextTrim();
        //借贷标识，收款：C；付款：D；轧差：S
        String crdr_flag = JDomUtils.getUnNullChildElement(body, "crdr_flag").getTextTrim();
        //回单生成标志; 0：失败；1：成功
        String ReportFileFlag = JDomUtils.getUnNullChildElement(body, "ReportFileFlag").getTextTrim();
        //错误信息
        String ErrInfo = JDomUtils.getUnNullChildElement(body, "ErrInfo").getTextTrim();
        //回单文件
        String ReportFileName = JDomUtils.getUnNullChildElement(body, "ReportFileName").getTextTrim();
        // When the query succeeds but ReportFileFlag is "0", the bank could not generate the
        // receipt, and ErrInfo becomes the exception message; ErrInfo is never put in the map.
        if ("0".equalsIgnoreCase(succ_flag)) {
            //查询成功，返回回单信息
            if ("0".equalsIgnoreCase(ReportFileFlag)) {
                //回单生成失败
                throw new ReceiptException(String.format(ResManager.loadKDString("银行生成文件错误，错误信息：%s。", "ReceiptParser_10", "ebg-receipt-banks-dlb-dc", new Object[0]), ErrInfo));
            }
            // Map keys are the XML element names as written, including ReportFileName.
            map.put("pay_acno", pay_acno);
            map.put("tr_acdt", tr_acdt);
            map.put("host_serial_no", host_serial_no);
            map.put("rcv_acno", rcv_acno);
            map.put("amt", amt);
            map.put("crdr_flag", crdr_flag);
            map.put("ReportFileName", ReportFileName);
            return map;
        } else if ("8".equalsIgnoreCase(succ_flag)) {
            //查询结果未知，需要查证处理
            throw new ReceiptException(String.format(ResManager.loadKDString("查询结果未知，需要查证处理：%s。", "ReceiptParser_9", "ebg-receipt-banks-dlb-dc", new Object[0]), response));
        } else {
            throw new ReceiptException(String.format(ResManager.loadKDString("交易失败：%s。", "ReceiptParser_11", "ebg-receipt-banks-dlb-dc", new Object[0]), response));
        }
    }

    /**
     * 文件下载
     */
    public static List<String> fileDownloadAndparse(DownloadListTask task, String file_name) {
        // The list stays empty when no download happened, for example when the SFTP listing lacks
        // the file or the configured way is neither "sftp" nor "bank_login".
        List<String> host_serial_no_list = new ArrayList<>();
        boolean downloadFlag = false;
        BankFtpProperties bankFtpProperties = (BankFtpProperties) EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, task.getBankLoginId());
        String ftpPath = bankFtpProperties.getFtpPath();
        String tempPath = FileStorageUtil.getFileBakPathByAccNoAndDate("DLB_DC", task.getAccNo(), task.getTransDate().toString());
        log.info("大连银行准备去服务器下载概要文件:" + file_name);
        // The name is checked before either download path runs, so a name such as "../x" cannot
        // place the file outside tempPath.
        if (!isInsideFolder(tempPath, file_name)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("概要文件名不合法：%s。", "ReceiptParser_14", "ebg-receipt-banks-dlb-dc", new Object[0]), file_name));
        }
        if(bankFtpProperties.getReceiptAchieveWay().equals("sftp")){
            // An empty configured remote path falls back to the SFTP root "/".
            downloadFlag = ftpDownload(StringUtils.isEmpty(ftpPath) ? "/" : ftpPath, file_name, tempPath, task.getBankLoginId());
        }else if(bankFtpProperties.getReceiptAchieveWay().equals("bank_login")){
            BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(task.getAccNo(), task.getTransDate());
            downloadFlag = bankReceiptApiUtil.downloadReceiptFile(file_name, tempPath);
        }
        if (downloadFlag) {
            log.info("下载文件" + file_name + "成功..");
            // The file is read from tempPath under the same name, which is where both download
            // paths were given as destination.
            File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + file_name);
            host_serial_no_list = parseFileContent(sourceFile);
        }
        return host_serial_no_list;
    }

    /**
     * Both paths are resolved canonically, so ".." segments and symbolic links are expanded before
     * comparing. For example, folder /data/a with name "../b" resolves to /data/b and returns
     * false. A name that resolves to the folder itself, such as ".", is also rejected, and an
     * IOException yields false.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(folder + File.separator + fileName).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A channel is opened and the directory listed only when isAbort reports the still-null
     * channel as aborted; otherwise the listing stays empty and false is returned. A download
     * happens only on an exact file-name match. Any exception is rewrapped with an SFTP-specific
     * message, and the channel is closed in every case.
     */
    private static boolean ftpDownload(String ftpPath, String orgFileName, String destFolder, String bankLogin) {
        ChannelSftp sftp = null;
        boolean downloadFlag = false;
        try {
            Vector<ChannelSftp.LsEntry> vector = new Vector<>();
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLogin);
                vector = sftp.ls(ftpPath);
            }
            if (Objects.nonNull(vector) && vector.size() > 0) {
                for (ChannelSftp.LsEntry file : vector) {
                    if (file.getFilename().equals(orgFileName)) {
                        // 下载
                        downloadFlag = SFTPUtils.getInstance().downloadSingleFile(ftpPath, orgFileName, destFolder, sftp);
                    }
                }
            }
        } catch (Exception e) {
            String msg = ErrorMsgUtil.getSFTPErrorMSG("", e.getMessage());
            throw new ReceiptException(msg, e);
        } finally {
            SFTPUtils.getInstance().close(sftp);
        }
        return downloadFlag;
    }

    /**
     * 读取概要文件，解析出每一笔明细的东西
     * 判断是否有明细
     */
    private static List<String> parseFileContent(File sourceFile) {
        List<String> list = new ArrayList<>(16);
        String fileContent = "";
        if (sourceFile.exists()) {
            try (InputStream totalFileStream = new FileInputStream(sourceFile)) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(totalFileStream, "GBK"));
                int index = 0;
                while ((fileContent = bufferedReader.readLine()) != null) {
                    if (index == 0) {
                        index++;
                        continue;
                    }
                    // The seventh pipe-separated field is the host serial number, so
                    // "a|b|c|d|e|f|SN1" yields SN1. A line with fewer fields throws an index
                    // exception that the catch rewraps as a read failure.
                    String host_serial_no = fileContent.split("\\|")[6];
                    list.add(host_serial_no);
                }
                log.info("读取概要文件" + sourceFile + "完成");
            } catch (Exception e) {
                throw new ReceiptException(String.format(ResManager.loadKDString("读取概要文件%s异常", "ReceiptParser_12", "ebg-receipt-banks-dlb-dc", new Object[0]), sourceFile), e);
            } finally {
                // The local copy is deleted whether reading succeeded or failed; the log line only
                // confirms a delete that both returned true and left no file.
                boolean delete = sourceFile.delete();
                if (!sourceFile.exists() && delete) {
                    log.info("概要文件" + sourceFile + "删除成功");
                }
            }
            // An empty file or a header-only file is reported as an error rather than returned as
            // an empty result, so a downloaded file never yields an empty list.
            if (list.size() == 0) {
                throw new ReceiptException(ResManager.loadKDString("概要文件为空,无交易明细.", "ReceiptParser_8", "ebg-receipt-banks-dlb-dc", new Object[0]));
            }
        } else {
            // This is reached when the download was reported successful but no file exists at the
            // expected local path.
            throw new ReceiptException(String.format(ResManager.loadKDString("概要文件%s不存在。请和银行确认推送路径，和银行是否推送文件。", "ReceiptParser_13", "ebg-receipt-banks-dlb-dc", new Object[0]), sourceFile));
        }
        return list;
    }
}
