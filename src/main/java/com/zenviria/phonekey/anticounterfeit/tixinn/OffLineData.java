/*
 * Turns hex-encoded tag user data into an ordered list of Title/Content maps for display, choosing
 * the field layout by a four-character type key. Both layouts decode a name from characters 56 to
 * 88 (32 hex digits, 16 bytes): key "0001" as UTF-8, key "0002" as GB2312. The remaining fields
 * are copied as raw digit substrings with units appended, not converted from hex.
 */
package com.zenviria.phonekey.anticounterfeit.tixinn;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * userdata is a hex string, two characters per byte. Offsets count characters, not bytes.
 */
public class OffLineData {



        /**
         * An unknown key gives an empty list. null is returned only when the charset is unsupported.
         */
        public static ArrayList getAL(String key,String userdata){

            // Entries are appended in a fixed order, and callers receive them in that order.
            ArrayList list= new ArrayList();

            try {

                    // A null key or userdata throws NullPointerException, which this method does
                    // not catch; only the charset exception is handled.
                    if(key.equals("0001")){
                        //获酒
                        Map<String, String> item3 = new HashMap<String, String>();
                        item3.put("Title", "酒名");
                        item3.put("Content",new String(utility.hexstr2byte(userdata.substring(56, 88)),"UTF-8"));
                        list.add(item3);
                        Map<String, String> item4 = new HashMap<String, String>();
                        item4.put("Title", "酒容量");
                        // The digits are shown as they appear, so a substring "0750" becomes "0750
                        // ml".
                        item4.put("Content", userdata.substring(88, 92) + " ml");
                        list.add(item4);
                        Map<String, String> item5 = new HashMap<String, String>();
                        item5.put("Title", "酒精度");
                        item5.put("Content", userdata.substring(92, 94) + " °");
                        list.add(item5);
                        Map<String, String> item6 = new HashMap<String, String>();
                        item6.put("Title", "生產日期");
                        // Characters 94 to 102 are split four, two and two and joined with
                        // slashes, so eight digits YYYYMMDD become YYYY/MM/DD.
                        item6.put("Content", userdata.substring(94, 98) + "/" + userdata.substring(98, 100) + "/" + userdata.substring(100, 102));
                        list.add(item6);
                        Map<String, String> item7 = new HashMap<String, String>();
                        item7.put("Title", "保質期");
                        item7.put("Content",userdata.substring(102, 104) + " 年");
                        list.add(item7);
                        // 規格
                        Map<String, String> item8 = new HashMap<String, String>();
                        item8.put("Title", "規格");
                        // The spec is fixed for this type and is not read from userdata.
                        item8.put("Content", "瓶");
                        list.add(item8);
                    }else if(key.equals("0002")){
                        //獲香菸
                        Map<String, String> item3 = new HashMap<String, String>();
                        item3.put("Title", "品名");
                        // An unsupported GB2312 charset throws here and makes the method return
                        // null.
                        item3.put("Content",new String(utility.hexstr2byte(userdata.substring(56, 88)),"GB2312"));
                        list.add(item3);
                        Map<String, String> item4 = new HashMap<String, String>();
                        item4.put("Title", "焦油量");
                        item4.put("Content", userdata.substring(88, 90) + " mg");
                        list.add(item4);

                        Map<String, String> item41 = new HashMap<String, String>();
                        item41.put("Title", "烟碱量");
                        // The two digits are parsed as a decimal and divided by ten, so "08" gives
                        // "0.8 mg"; a hex digit such as "0A" throws NumberFormatException, which
                        // is not caught.
                        item41.put("Content", Double.parseDouble(userdata.substring(90, 92))/10 + " mg");
                        list.add(item41);
                        Map<String, String> item5 = new HashMap<String, String>();
                        item5.put("Title", "一氧化碳");
                        item5.put("Content", userdata.substring(92, 94) + " mg");
                        list.add(item5);
                        Map<String, String> item6 = new HashMap<String, String>();
                        item6.put("Title", "生產日期");
                        item6.put("Content", userdata.substring(94, 98) + "/" + userdata.substring(98, 100) + "/" + userdata.substring(100, 102));
                        list.add(item6);
                        Map<String, String> item7 = new HashMap<String, String>();
                        item7.put("Title", "保質期");
                        item7.put("Content",userdata.substring(102, 104) + " 年");
                        list.add(item7);
                        // 規格
                        Map<String, String> item8 = new HashMap<String, String>();
                        item8.put("Title", "規格");
                        // userdata must reach 106 characters here, or 104 for the first type, or
                        // substring throws.
                        if(userdata.substring(104, 106).equals("01")) {
                            item8.put("Content", "包");
                        }else{
                            item8.put("Content", "--");
                        }
                        list.add(item8);


                    }
                // The same path returns the filled list for both known keys and an empty list for
                // any other key.
                return list;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

        }

    }
