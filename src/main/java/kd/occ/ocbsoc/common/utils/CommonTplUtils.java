/*
 * Wraps URLEncoder and URLDecoder with a named charset, passes null through unchanged, and turns
 * the checked charset error into a KDBizException.
 */
package kd.occ.ocbsoc.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.exception.KDBizException;

/**
 * 模板相关的通用工具：URL 编码与解码。
 */
public class CommonTplUtils {

    /** 按字符集对文本进行 URL 编码；null 原样返回。 */
    public static String urlEncode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException("unsupported charset " + charset);
        }
    }

    /** 按字符集对 URL 编码的文本解码；null 原样返回。 */
    public static String urlDecode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            // URLDecoder turns "+" back into a space.
            return URLDecoder.decode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException("unsupported charset " + charset);
        }
    }
}
