/*
 * Holds values for building requests: an OS code, request paths, response format names, a base
 * domain, protocol prefixes, script page addresses and an ad id string that other code can
 * reassign.
 */
package com.ellevio.common;

public class MzConfig {
    public final static String OS_CODE = "3";

    public static final String URLPKGCONF = "/init_info.mezzo";
    public static final String URLPKGLIST = "/pkg_ag_list.mezzo";

    public static final String RESPONSE_FORMAT = "json";
    public static final String RESPONSE_SSP_MOVIE_FORMAT = "xml";
    public static final String TESTURL = "http://203.0.113.10";

    public static String DOMAIN = "https://mtag.example";
    public static String REALPROTOCOL = "https://";
    public static String TESTPROTOCOL = "http://";
    public static String JS_URL = "https://advimg.example/sdk/js/ver/200/contents.html";
    public static String JS_MOVIE_URL = "https://advimg.example/sdk/js/ver/200/contents_movie.html";
    public static String adid = "";
}
