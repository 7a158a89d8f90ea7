/*
 * Reads the properties file again on every call, so edits to the file and a changed receipt.config
 * system property take effect at once. A missing file throws ReceiptException each time.
 * buildConfig creates the class through its no-argument constructor and sets every declared field
 * to the string under <login>.<field>, or to null when that key is absent.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * 配置读取：一个properties文件（系统属性receipt.config，默认receipt.properties），
 * 银行登录的配置键为"银行登录.字段名"，如dlb1.cms_corp_no
 */
public class EBConfigBuilder {
    private static final EBConfigBuilder INSTANCE = new EBConfigBuilder();

    public static EBConfigBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * 创建配置类，按字段名填充该银行登录的配置
     */
    public Object buildConfig(Class<?> type, String bankLoginId) {
        Properties properties = load();
        try {
            Object config = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                // A field whose type cannot hold a String makes set throw
                // IllegalArgumentException, which this method does not catch.
                field.set(config, properties.getProperty(bankLoginId + "." + field.getName()));
            }
            return config;
        } catch (ReflectiveOperationException e) {
            throw new ReceiptException(e);
        }
    }

    /**
     * 不分银行登录的配置，如receipt.backupRoot
     */
    public String getProperty(String key) {
        return load().getProperty(key);
    }

    private Properties load() {
        Properties properties = new Properties();
        // The reader decodes UTF-8, unlike Properties.load(InputStream), which reads ISO-8859-1,
        // so Chinese values can be written in the file as they are.
        try (Reader reader = Files.newBufferedReader(Path.of(System.getProperty("receipt.config", "receipt.properties")))) {
            properties.load(reader);
        } catch (IOException e) {
            throw new ReceiptException(e);
        }
        return properties;
    }
}
