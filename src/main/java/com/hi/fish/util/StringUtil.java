package com.hi.fish.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public static void main(String[] args) {
        System.out.println(getOneLineText("123456789", 5));

    }
    
    /**
     * 判断字符串是否有内容（非null、非空白、非"null"，忽略大小写）
     * 
     * @param content
     *            字符串
     * @return true 有内容 false 为空
     */
    public static boolean isNotEmpty(String content) {
        return !(null == content || "".equals(content.trim()) || "null".equals(content.trim().toLowerCase()));
    }

    /**
     * Check whether the given String has actual text: returns <code>true</code> if the string is not <code>null</code>,
     * contains at least one non-whitespace character and is not the text "null".
     * <p>
     * 
     * <pre>
     *      StringUtils.hasText(null) = false 
     *          StringUtils.hasText(&quot;&quot;) = false
     *      StringUtils.hasText(&quot; &quot;) = false
     *      StringUtils.hasText(&quot;12345&quot;) = true
     *      StringUtils.hasText(&quot; 12345 &quot;) = true
     * </pre>
     * 
     * </p>
     * 
     * @param str
     *            the String to check (may be <code>null</code>)
     * @return <code>true</code> if the String is not <code>null</code>, does not contain whitespace only
     *         and is not "null"
     */
    public static boolean hasText(String str) {

        return !(null == str || "".equals(str.trim()) || "null".equals(str.trim()));
    }

    /**
     * 字符串格式化，去掉空格，将"--"替换为"-"，然后将字母变为小写
     * 
     * @param s 原字符串
     * @return 新的字符串
     */
    public static String cleanStr(String s) {

        String[] targets = { " ", "--" }, replacements = { "", "-" };
        for (int i = 0; i < targets.length; i++) {
            s = s.replace(targets[i], replacements[i]);
        }

        return s.toLowerCase();
    }

    /**
     * 验证电话号码格式：3-3-5位或3-4-4位数字，区号可带括号，分隔可用横线或空格
     * 
     * @param phoneNumber 电话号码
     * @return 符合要求返回true
     */

    public static boolean isPhoneNumberValid(String phoneNumber) {

        boolean isValid = false;

        String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
        String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";

        CharSequence inputStr = phoneNumber;

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);

        Pattern pattern2 = Pattern.compile(expression2);
        Matcher matcher2 = pattern2.matcher(inputStr);

        if (matcher.matches() || matcher2.matches()) {
            isValid = true;
        }
        return isValid;
    }
    
    /**
     * 获取一定长度的单行字符串
     * 
     * @param text
     *            字符串
     * @param what
     *            长度
     * @return 一定长度的字符串
     */
    public static String getOneLineText(String text, int what) {

        text = (null == text || "".equals(text.trim()) || "null".equals(text.trim())) ? "" : (text.length() > what) ? text.substring(0, what) + ".." : text;
        return text;
    }

    /**
     * 功能说明： <br>
     * 获取汉字长度
     * 
     * @param text
     * @return
     */
    public static int getReallyLenth(String text) {

        int length = 0;

        if (StringUtil.hasText(text)) {

            char temp[] = text.toCharArray();
            for (int i = 0; i < temp.length; i++) {

                if (temp[i] >= 0x4e00 && temp[i] <= 0x9fbb) {
                    length += 2;
                } else { // 其他字符的长度
                    length += 1;
                }
            }
        }
        return length;
    }

    /**
     * 功能说明： <br>
     * 获取指定字符个数后面裁剪
     * 
     * @param text
     * @param max_length 未使用
     * @param length 允许的字符宽度（汉字计2）
     * @return
     */
    public static String subString(String text, int max_length, int length) {

        if (StringUtil.hasText(text)) {

            char[] chs = text.toCharArray();

            int end = -1;

            char c[] = new char[chs.length];
            for (int i = 0; i < chs.length; i++) {

                if ('a' <= chs[i] && chs[i] <= 'z') {
                    length--;
                } else if (0x4e00 <= chs[i] && chs[i] <= 0x9fbb) {
                    length -= 2;
                } else { // 其他字符的长度
                    length--;
                }

                if (length < 0) {
                    end = i; // 当剩余字符数小于0时截取结束，记录结束索引
                    break;
                } else {
                    c[i] = chs[i];
                }
            }

            if (end != -1) {

                char temp[] = new char[end];
                for (int i = 0; i < end; i++) {
                    temp[i] = c[i];
                }
                text = new String(temp) + "..";
            }

        } else {
            text = "";
        }

        return text;
    }

    /**
     * 获取对象的字符串，防止出现空指针
     * 
     * @param object Object对象
     * @return 对象为null时返回空字符串
     */
    public static String getEmptyString(Object object) {
        String result = "";
        try {
            result = null == object ? "" : String.valueOf(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 功能说明： <br>
     * 获取对象的字符串，对象为null或空白时返回默认值
     * 
     * @param object
     * @param result 默认值
     * @return
     */
    public static String getEmptyString(Object object, String result) {
        try {
            if (null != object) {
                String content = String.valueOf(object);
                if (!"".equals(content.trim())) {
                    result = content;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取对象的字符串，防止出现空指针
     * 
     * @param object Object对象
     * @return 对象为null或空白时返回-1
     */
    public static String getNumberString(Object object) {
        String result = "";
        try {
            result = null == object ? "-1" : String.valueOf(object);
            if ("".equals(result.trim())) {
                result = "-1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
