package com.ellevio.man;

/**
 * Codes come in pairs: a Type string gives the kind of result and a Status string carries the
 * number. BridgeCall, for example, reports Type.APP_LIFECYCLE_BACK together with
 * Status.APP_LIFECYCLE_BACK ("5000").
 */
public class AdResponseCode {
    /**
     * Type literals are not uniform: "devicenetworkerror" has no underscores while
     * "device_setting_error" does, so they must be copied exactly.
     */
    public static class Type {

        /**
         * House Ad
         */
        public static final String HOUSE = "house";

        /**
         * 보장형 Ad
         */
        public static final String GUARANTEE = "guarantee";

        /**
         * Response Code Type : No Ad
         */
        public static final String NOAD = "noad";

        /**
         * Response Code Type : error
         */
        public static final String ERROR = "error";

        /**
         * 네트워크 에러와 관련된 Response Code Type
         */
        public static final String DEVICE_NETWORK_ERROR = "devicenetworkerror";

        /**
         * 단말과 관련된 렌더링 타임아웃 Response Code Type
         */
        public static final String DEVICE_RENDERING_TIMEOUT = "devicerenderingtimeout";

        /**
         * 단말 설정 오류와 관련된 Response Code Type
         */
        public static final String DEVICE_SETTING_ERROR = "device_setting_error";

        /**
         * 광고 서빙 오류와 관련된 Response Code Type
         */
        public static final String DEVICE_AD_INTERVAL = "device_ad_interval";

        /**
         * 단말 화면 오류와 관련된 Response Code Type
         */
        public static final String DEVICE_SCREEN_OFF = "device_screen_off";


        /**
         * 앱 라이프사이클 중 포그라운드 체크와 관련된 Response Code Type
         */
        public static final String APP_LIFECYCLE_BACK = "app_lifecycle_back";


    }

    /**
     * Download states: "-1" none, "0" started, "1" complete, "2" failed. The numbers do not follow
     * declaration order, so no meaning rests on position.
     */
    public static class Download {
        public static final String DOWNLOAD_START = "0";
        public static final String DOWNLOAD_COMPLETE = "1";
        public static final String DOWNLOAD_NONE = "-1";
        public static final String DOWNLOAD_FAIL = "2";
    }

    /**
     * Results use HTTP-like numbers (200, 404, 408, 415, 498, 499, 501 to 503); device-side
     * conditions use 1000 through 5000. DEVICE_RENDERING_TIMEOUT reuses "408", the same as
     * TIMEOUT, so the status alone cannot tell them apart and the Type has to be checked too.
     */
    public static class Status {

        /**
         * Response Code Type : 200 성공
         */
        public static final String SUCCESS = "200";

        /**
         * Response Code Type : 404 No Ad
         */
        public static final String NOAD = "404";

        /**
         * 새로운 AdMan SDK 가 배포되어서 업데이트 해달라는 통신응답이 왔을 때
         */
        public static final String NEEDSYNC = "405";

        /**
         * Response Code Type : 408
         *
         * -- 타임아웃 에러일 때 response code type 입니다.
         */
        public static final String TIMEOUT = "408";
        /**
         * 데이터파싱 에러일 경우
         */
        public static final String ERROR_PARSING = "415";

        /**
         * 중복해서 API 호출했을경우
         */
        public static final String DUPLICATIONCALL = "498";
        /**
         * Error
         */
        public static final String ERROR = "499";


        /**
         * 지원하지 않는 브라우저와 관련된 Response Code
         */
        public static final String ERROR_NOTSUPPORT_BROWSER = "501";
        /**
         * 지원하지 않는 ios 광고 타입과 관련된 Response Code
         */
        public static final String ERROR_NOTSUPPORT_IOS = "502";
        /**
         * 지원하지 않는 Android 광고 타입과 관련된 Response Code
         */
        public static final String ERROR_NOTSUPPORT_ANDROID = "503";

        /**
         * 네트워크 에러와 관련된 Response Code
         */
        public static final String DEVICE_NETWORK_ERROR = "1000";
        /**
         * 단말과 관련된 렌더링 타임아웃 Response Code
         */
        public static final String DEVICE_RENDERING_TIMEOUT = "408";
        /**
         * 단말 설정 오류와 관련된 Response Code
         */
        public static final String DEVICE_SETTING_ERROR = "2000";
        /**
         * 광고 서빙 오류와 관련된 Response Code
         */
        public static final String DEVICE_AD_INTERVAL = "3000";
        /**
         * 단말 화면 오류와 관련된 Response Code
         */
        public static final String DEVICE_SCREEN_OFF = "4000";

        /**
         * 앱 라이프사이클 오류와 관련된 Response Code
         */
        public static final String APP_LIFECYCLE_BACK = "5000";
    }
}
