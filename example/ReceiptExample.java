/*
 * Runs one receipt download against saved replies. It prints the summary query frame for the given
 * account and day, then parses the saved summary reply into host serial numbers. For each number
 * it prints the single-receipt query frame and, when that number's reply file exists, the reply's
 * parsed fields. Any exception prints only its message and exits with status 1.
 */
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import kd.ebg.receipt.banks.dlb.dc.service.receipt.util.ReceiptPacker;
import kd.ebg.receipt.banks.dlb.dc.service.receipt.util.ReceiptParser;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

/**
 * The library's example. Arguments: bankLoginId accNo yyyy-MM-dd repliesFolder. The folder holds
 * the bank's replies in GBK: summary.xml to the summary query, <host_serial_no>.xml to each
 * single-receipt query.
 */
public class ReceiptExample {
    public static void main(String[] args) {
        try {
            Charset gbk = Charset.forName("GBK");
            DownloadListTask task = new DownloadListTask(args[0], args[1], LocalDate.parse(args[2]));
            Path replies = Path.of(args[3]);
            System.out.println(ReceiptPacker.detailtPack(task));
            List<String> hostSerialNos = ReceiptParser.detailParser(task, Files.readString(replies.resolve("summary.xml"), gbk));
            System.out.println(hostSerialNos);
            for (String hostSerialNo : hostSerialNos) {
                System.out.println(ReceiptPacker.receiptPack(task, hostSerialNo));
                Path reply = replies.resolve(hostSerialNo + ".xml");
                // A missing reply file skips only that receipt's parse; its query frame has
                // already been printed.
                if (Files.exists(reply)) {
                    System.out.println(ReceiptParser.receiptParser(Files.readString(reply, gbk)));
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
