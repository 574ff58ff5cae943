/*
 * Plain data holder for one emoji entry; the constructor sets every field but viplevel, which
 * starts at 0.
 */
package com.alvero.emoji.model;

public class Emotion {

    public int id;

    public String type;

    public String thumb;

    public String file;

    public String md5;

    public int viplevel;

    public Emotion(int _id,String _type,String _thumb,String _file,String _md5){
        this.id=_id;
        this.type=_type;
        this.thumb=_thumb;
        this.file=_file;
        this.md5=_md5;
        this.viplevel=0;
    }
}
