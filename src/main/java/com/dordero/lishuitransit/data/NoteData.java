/*
 * Serializable note record holding a title, body text, id and date-time string. Two notes count as
 * equal when their title and datetime match, whatever their content or id.
 */
package com.dordero.lishuitransit.data;

import java.io.Serializable;

public class NoteData implements Serializable{
    private static final long serialVersionUID = 7L;
    public String title = "";
    public String content = "";
    public String id = "";
    public String datetime = "";
    /**
     * The arguments come in the order title, content, datetime, id, so the id is last.
     */
    public NoteData(String title,String content,String datatime,String id){
        this.title  = title;
        this.content = content;
        this.datetime = datatime;
        this.id = id;
    }
    public NoteData(){

    }

    /**
     * Both notes need a non-null title and datetime, because compareTo is called on each of them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        NoteData other = (NoteData) obj;
        if (title.compareTo(other.title)!=0)
            return false;
        if (datetime.compareTo(other.datetime)!=0)
            return false;
        return true;
    }

}
