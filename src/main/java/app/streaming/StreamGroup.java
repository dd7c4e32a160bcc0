/*
 * Groups the streams shown under one heading; in StreamingProvider, type 0 holds session streams
 * and type 1 event streams. streams stays null until setStreams is called.
 */
package app.streaming;

import java.util.ArrayList;

public class StreamGroup {
    private int type;
    private String title;
    private ArrayList<StreamInfo> streams;

    public StreamGroup(int type, String title){
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<StreamInfo> getStreams() {
        return streams;
    }

    public void setStreams(ArrayList<StreamInfo> streams){
        this.streams = streams;
    }


}
