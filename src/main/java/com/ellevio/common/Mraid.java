package com.ellevio.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Mraid {
    /**
     * Used only to start the video intent in playVideo.
     */
    private Context c;

    /**
     * One callback per action name matched in parser. The open, storePicture and playVideo
     * callbacks receive the "url" query parameter, which is null when the string has none.
     */
    public interface MraidListener{
        void open(String actionUrl);
        void close();
        void storePicture(String actionUrl);
        void playVideo(String actionUrl);
        void createCalendarEvent();
        void unload();
    }

    private MraidListener mraidListener;
    public MraidListener getMraidListener() {
        return mraidListener;
    }
    public void setMraidListener(MraidListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public Mraid(Context c) {
        this.c = c;
    }

    /**
     * Parser mraid url.
     *
     * @param url mraid protocol url.
     */
    public void parser(String url){
        String[] mraidAry = url.split("://");
        if(mraidAry.length > 1){

            String actionurl = mraidAry[1];
            if(actionurl == null || "".equals(actionurl)){
                return;
            }

            // The "?" is escaped because split takes a regular expression. Only the text before
            // the first "?" is used.
            String arrUrl[] = actionurl.split("\\?");

            if(arrUrl.length > 0){
                String actiontype = arrUrl[0];

                if(actiontype == null || "".equals(actiontype)) return;

                if ("open".equals(actiontype)) {
                    String actionUrl;
                    Uri uri = Uri.parse(url);
                    actionUrl = uri.getQueryParameter("url");
                    MzLog.d("resultUrl ::::: " + actionUrl);
                    if (getMraidListener() != null) {
                        getMraidListener().open(actionUrl);
                    }

                } else if ("close".equals(actiontype)) {

                    if (getMraidListener() != null) {
                        getMraidListener().close();
                    }

                } else if ("storePicture".equals(actiontype)) {

                    // Unlike open, the url is only parsed when a listener is set.
                    String actionUrl;
                    if (getMraidListener() != null) {
                        Uri uri = Uri.parse(url);
                        actionUrl = uri.getQueryParameter("url");
                        getMraidListener().storePicture(actionUrl);
                    }

                } else if ("playVideo".equals(actiontype)) {

                    String actionUrl;
                    // The video intent is started only when a listener is set and the url is
                    // present, and before the listener is called.
                    if (getMraidListener() != null) {
                        Uri uri = Uri.parse(url);
                        actionUrl = uri.getQueryParameter("url");
                        if (actionUrl != null) {
                            playVideo(actionUrl);
                        }
                        getMraidListener().playVideo(actionUrl);
                    }

                } else if ("createCalendarEvent".equals(actiontype)) {

                } else if ("unload".equals(actiontype)) {
                    if (getMraidListener() != null) {
                        getMraidListener().unload();
                    }
                }
            }
        }
    }

    private void playVideo(String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);
        i.setDataAndType(videoUri, "video/*");
        c.startActivity(i);
    }
}
