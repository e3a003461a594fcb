package jp.co.evvaza.android.undo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Undo 共通util
 */
public class StringUtil {
  public static final String[] EMPTY_STRINGS = new String[0];
  
  /**
   * 文字列が空かどうか判断する
   * @param test_str 判定対象文字列
   * @return 判定結果
   */
  public static final boolean isEmpty(String test_str) {
    // Null and the zero-length string both count as empty; whitespace-only text does not.
    return (test_str == null || test_str.length() == 0);
  }
  
  
  /**
   * split関数
   * @param string 対象の文字列
   * @param del 区切り文字列
   * @return 分割後文字列
   */
  public static String[] split(String string, String del) {
    // Null or empty input yields the shared zero-length array, never null.
    if(! isEmpty(string)) {
      List<Object> s = new ArrayList<Object>();
      // StringTokenizer treats each character of del as a separator and drops empty tokens, so
      // "a__b" with "_" gives ["a", "b"], not an empty middle element.
      StringTokenizer st = new StringTokenizer(string,del);
      while (st.hasMoreElements()) {
        s.add(st.nextElement());
      }
      return s.toArray(new String[s.size()]);
    }
    else {
      return EMPTY_STRINGS;
    }
  }
  
  /**
   * 先頭の文字を大文字にします
   * @param str 対象文字列
   * @return 変換結果
   */
  public static String capitalize(String str) {
    if(!isEmpty(str)){
      char[] array = str.toCharArray();
      // Only the first char changes; the rest of the string is kept as given.
      array[0] = Character.toUpperCase(array[0]);
      str = new String(array);
    }
    return str;
  }
  
  /**
   * 対象文字列をキャメライズ化します
   * @param str 対象文字列
   * @return 変換結果
   */
  public static String camelize(String str){
    if (str == null) return null;
    // Lower-casing first means "SOUND_ID" and "sound_id" both become "SoundId".
    str = str.toLowerCase();
    String[] a = split(str,"_");
    // Also hit when the only underscores are leading or trailing, so "_abc" returns "_abc"
    // unchanged rather than "Abc".
    if (a.length == 1){
      return capitalize(str);
    }
    StringBuffer buf = new StringBuffer(40);
    for (int i=0; i<a.length; i++){
      // Separators are dropped, so "a_b_c" becomes "ABC"; the first word is capitalised too.
      buf.append(capitalize(a[i]));
    }
    return buf.toString();
  }
  
  /**
   * ＤＢの日付文字列（"yyyy-MM-dd HH:mm:ss Z"形式）を指定のフォーマットに変換する
   * @param dbDateString DBデータ文字列
   * @param strFormat 変換後のフォーマット文字列
   * @return 日付文字列
   */
  public static String convertDbDateString(String dbDateString, String strFormat){
    String ret = "";
    // Null or empty input returns "" without parsing.
    if(dbDateString != null && dbDateString.length() >= 1){
      SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      Date date = null;
      try {
        date = dbDateFormat.parse(dbDateString);
      }
      catch(ParseException e) {
        // A string that does not parse as "yyyy-MM-dd HH:mm:ss Z" is an unchecked error; the cause
        // is not kept.
        throw new RuntimeException("予期しないデータを検出しました");
      }
      
      // Output uses the default time zone and locale, so the same input can print a different hour
      // per device.
      SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
      ret = sdf.format(date);
    }
    
    return ret;
  }
  
  /**
   * 文字列を()で囲む
   * @param base_str ()で囲う対象文字列
   * @param prefix_str 前置文字列
   * @return ()で囲った文字列
   */
  public static String placeIntoBrancketes(String base_str, String prefix_str){
    String ret = "";
    // Empty or null base gives "" and the prefix is dropped too.
    if (StringUtil.isEmpty(base_str) == false){
      if (prefix_str == null){
        prefix_str = "";
      }
      Formatter formatter = new Formatter();
      // The prefix becomes part of the format pattern, so a '%' in it is read as a format
      // specifier.
      ret = formatter.format(prefix_str + "(%s)",base_str).toString();
    }
    
    return ret;
  }
  
  /**
   * 数字を()で囲む
   * @param number ()で囲う対象数値
   * @param prefix_str 前置文字列
   * @return ()で囲った文字列
   */
  public static String placeIntoBrancketes(int number, String prefix_str) {
    // Negative numbers keep their sign, e.g. -3 gives "(-3)".
    String str = Integer.toString(number);
    return placeIntoBrancketes(str, prefix_str);
  }
  
  /**
   * 正規表現チェック
   * @param test_str 対象文字列
   * @param regix 正規表現
   * @return boolean型（true: 正規表現にマッチ false: 正規表現にマッチしない）
   */
  public static boolean execMatch(String test_str, String regix) {
    boolean result = false;
    // Empty input is reported as no match, even for a pattern such as ".*" that matches "".
    if (isEmpty(test_str)){
      result = false;
    }
    else {
      // The pattern is compiled on every call.
      Pattern p = Pattern.compile(regix);
      Matcher m = p.matcher(test_str);
      // matches() needs the whole string to match, so anchors in regix are optional.
      result = m.matches();
    }
    return result;
  }
  
  /**
   * 数値判定
   * @param number_str 判定対象文字列
   * @return boolean型（true: 数字 false: 数字以外のものを含む）
   */
  public static boolean isNumeric(String number_str) {
    boolean result = false;
    if (isEmpty(number_str)){
      result = false;
    }
    else {
      // The empty string never counts as numeric, even though "*" would allow it; only ASCII
      // digits pass.
      result = execMatch(number_str, "^[0-9]*$");
    }
    return result;
  }
  
}
