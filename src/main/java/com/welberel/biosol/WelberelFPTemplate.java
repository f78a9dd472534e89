/*
 * Holds one fingerprint template's bytes, format, code and finger index; native methods read its
 * minutiae and export it.
 */
package com.welberel.biosol;

public class WelberelFPTemplate {
    public TemplateFormat format = TemplateFormat.NKSDK;
    public String code;
    public byte[] data;
    public int fingerIndex;

    public int getDataSize(){
        // Returns zero while data is still null.
        return data == null ? 0 :data.length;
    }

    public native int getMinutiaeCount();

    public native WelberelFPMinutia getMinutiaPoint(int index);

    public native int exportToFile(String filePath, boolean encode);
}
