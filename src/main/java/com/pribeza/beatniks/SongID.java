package com.pribeza.beatniks;

public class SongID {
    public enum SongIDType {
        DeviceLibrary,
        AssetPackage
    }

    //optional library id
    public long LibraryID;
    //optional file path to music asset
    public String FilePath;
    //song id type
    public SongIDType IDType;

    /**
     * A non-empty path or an id of -1 makes an asset song with LibraryID -1. For example, (42, "")
     * is DeviceLibrary 42, and (42, "a.ogg") is AssetPackage with -1. filePath must not be null.
     */
    public SongID(long id, String filePath) {
        LibraryID = id;
        FilePath = filePath;
        if(filePath.length() > 0 || id == -1) {
            IDType = SongIDType.AssetPackage;
            LibraryID = -1;
        }
        else {
            IDType = SongIDType.DeviceLibrary;
        }
    }
}
