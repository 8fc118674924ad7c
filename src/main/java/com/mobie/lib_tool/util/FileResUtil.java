/*
 * Classifies file names by extension against four fixed suffix tables, can probe an image file's
 * contents, and also gives an MD5 hex digest, an EXIF rotation in degrees and a readable size
 * string. The tables are filled once in the static block before any method runs. Each classifier
 * lowercases both the name and every table entry and returns true on the first suffix match, so
 * table order and entry case do not matter. The classifiers are independent: one name can match
 * several tables, since archive suffixes such as .zip and .apk also sit in the document table.
 */
package com.mobie.lib_tool.util;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;

/**
 * @Title: 關於文件的工具類
 */
public class FileResUtil {

    /**
     * The four archive suffixes used only by isZipFile. They are stored in lowercase because the
     * name is lowercased before matching.
     */
    private static final String EXTEND_ZIP = ".zip";
    private static final String EXTEND_RAR = ".rar";
    private static final String EXTEND_APK = ".apk";
    private static final String EXTEND_7Z = ".7z";

    /**
     * Entries include the leading dot, so "photo.jpg" matches ".JPG" but a bare "jpg" does not.
     * One-letter entries such as ".X" or ".S" match any name ending in that suffix.
     */
    private static final String[] graphicExtensions;
    private static final String[] videoExtensions;
    private static final String[] audioExtensions;
    private static final String[] docExtensions;

    static {

        graphicExtensions = new String[]{
                                // 圖片
                                ".BMP", ".GIF", ".ICO", ".JPE", ".JPEG", ".JPG",
                                ".PNG", ".PSD", ".PSP", ".RGB", ".SGI", ".TGA", ".TIF", ".TIFF", ".HEIC", ".SVG"
                                // 圖形設計類型文件
                                , ".AI"
                                // 其他圖片格式
                                , ".JFF", ".JIF", ".JFIF", ".LGO", ".PIC"
                                // 其它
                                , ".CRW", ".CR2", ".NEF", ".ORF", ".SR2", ".MRW", ".DCR", ".WMF", ".RAW", ".RAF", ".DNG", ".ERF"
                                , ".ERF", ".DRA", ".DRW", ".BSP"
                                , ".BW", ".CDR", ".CGM", ".CLP", ".CSP", ".DIB", ".FAX", ".GRF", ".ICB", ".ILB"
                                , ".J62", ".JBF", ".JTF", ".LBM", ".MNG", ".PBM", ".PDD", ".PGM", ".PPM", ".QTX"
                                , ".SEP", ".SHG", ".THEME"
                                // Visio
                                , ".VDA", ".VSD", ".VST", ".VDA", ".VSD", ".VST"
                                , ".X", ".XBM", ".XPM", ".FIF", ".FIF"
        };

        // Every entry is compared as a plain suffix, so "clip.youtube" returns true from
        // isNormalMp4File just like "clip.mp4".
        videoExtensions = new String[]{
                                // 影音
                                ".MP4", ".HEVC"
                                , ".MP4", ".MOV", ".MKV", ".HEVC"
                                , ".MKV", ".AVI"
                                , ".WMV"
                                , ".M4V"
                                , ".XVID"
                                , ".ASF"
                                , ".DV"
                                , ".MPEG"
                                // DVD檔
                                , ".VOB"
                                , ".WEBM"
                                , ".OGV"
                                , ".DIVX"
                                , ".3GP"
                                , ".MXF"
                                , ".TS", ".TRP", ".MPG"
                                , ".FLV", ".F4V", ".SWF"
                                // 網站投稿影片
                                , ".Youtube", ".Facebook", ".Vimeo", ".ASX"
        };

        audioExtensions = new String[]{
                                // 音頻
                                ".MP3", ".WAV"
                                , ".M4A"
                                , ".WMA"
                                , ".AAC"
                                , ".FLAC"
                                , ".AC3"
                                , ".AIFF"
                                , ".M4B"
                                , ".AU"
                                , ".APE"
                                , ".MKA"
                                , ".OGG"
                                , ".MPC"
                                , ".WV"
                                , ".ACT"
                                , ".AIFC"
                                , ".ARI"
                                , ".AWR"
                                , ".BUN"
                                , ".CDA"
                                , ".DEWF"
                                , ".DIG"
                                , ".DLS"
                                , ".DMF"
                                , ".DSM"
                                , ".GDM"
                                , ".HCOM"
                                , ".M3U"
                                // MIDI 電腦音樂
                                , ".MID"
                                , ".MP2"
                                , ".NIST"
                                , ".NLS"
                                , ".NWC"
                                , ".PCM"
                                // Real Media 聲音
                                ,".RA",".RAM",".RM"
                                , ".SFD"
                                , ".SWA"
                                , ".WRK"
        };

        // Besides documents, this table lists archives (.ZIP, .APK, .JAR), web scripts and
        // subtitle formats, so isDocFile returns true for all of them. A multi-part name like
        // "a.tar.gz" matches through its last suffix, .GZ.
        docExtensions = new String[]{
                                // Word Excel PowerPoint PDF
                                ".DOC", ".DOCX", ".XLS", ".XLSX", ".PPT", ".PPTX"
                                , ".PDF"
                                , ".CHM", ".CSV", ".LOG", ".PUB", ".TXT", ".XML"
                                // Web 腳本
                                , ".EPHTML", ".HTM", ".HTML", ".HTX", ".IDQ", ".IQY"
                                , ".JSP", ".PHP", ".PHP3", ".PHTML", ".SCP", ".SHTML", ".URL"
                                , ".EPS", ".XLSB", ".cpp", ".dat", ".dotm", ".dotx"
                                , ".h", ".job", ".mof", ".one", ".plist", ".pot", ".potx"
                                , ".pyc", ".pyd", ".resx", ".rfb", ".rtf", ".scr"
                                , ".sig", ".sln", ".thmx", ".toc", ".xlam", ".xltx", ".xsl"
                                , ".CWK"
                                , ".ALB", ".ANS", ".ASC", ".AWD", ".CAS"
                                , ".UTF", ".UTF8", ".UTF-8"
                                // 字幕
                                , ".SUB", ".SRT", ".SMI", ".RT", ".SSA"
                                , ".AQT"
                                , ".JSS", ".JS", ".ASS", ".VTT"
                                , ".IRC"
                                // Outlook Express 電子郵件以及新聞訊息
                                , ".DBX"
                                , ".DIF", ".DOT"
                                // AutoCAD圖檔
                                , ".DXF"
                                , ".FM"
                                // Visual basic
                                , ".FRT", ".FRX"
                                , ".GKS"
                                // Windows說明文件
                                , ".HPJ"
                                , ".HST", ".HT"
                                // Indesign 排版
                                , ".INDD"
                                , ".IWC"
                                // Java 歸檔文件
                                , ".JAR"
                                , ".JMP"
                                , ".KIZ"
                                , ".LAB"
                                , ".LBT", ".LBX"
                                , ".LDB"
                                , ".LEG", ".LIS"
                                , ".LOG", ".LST"
                                , ".MAF", ".MAQ", ".MAR"
                                , ".MSN"
                                , ".OFN"
                                , ".PPS", ".PRN"
                                , ".PST"
                                , ".QRY"
                                // 登錄檔
                                , ".REG", ".REP"
                                , ".RFT", ".RTF"
                                , ".S"
                                , ".SHW"
                                // Windows 通訊錄
                                , ".WAB"
                                // WordPerfect
                                , ".WP", ".WPD", ".WPF"
                                , ".WPS"
                                , ".XI", ".XLC", ".XLL", ".XLM", ".XLT", ".XLV"
                                // 壓縮檔
                                , ".ZIP", ".RAR", ".7Z", ".PKG", ".MSI", ".CAB", ".JAR"
                                , ".GZ", ".ARJ", ".LZH", ".ACE", ".TAR", ".UUE", ".BZ2"
                                , ".PF", ".Z", ".ARJ", ".SIT", ".ISO", ".APK"
        };
    }


    /**
     * Example: "Game.APK" lowercases to "game.apk" and matches. Empty or null names return false
     * before the string is touched.
     */
    public static boolean isZipFile(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return false;
        fileName = fileName.toLowerCase();
        return fileName.endsWith(EXTEND_ZIP) || fileName.endsWith(EXTEND_RAR) || fileName.endsWith(EXTEND_APK) || fileName.endsWith(EXTEND_7Z);
    }

    /**
     * With checkContents the path is opened and decoded, so it must point to a readable file.
     * Otherwise only the suffix is compared against the graphic table, which accepts every listed
     * image type, not only JPEG.
     */
    public static boolean isJpgFile(String fileName, boolean checkContents) {
        if (TextUtils.isEmpty(fileName))
            return false;
        if (checkContents)
            return isBitmapFile(fileName);
        else
            return isNormalJpgFile(fileName.toLowerCase());
    }

    /**
     * Lowercases the name itself, so callers may pass any case.
     */
    public static boolean isNormalJpgFile(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return false;
        fileName = fileName.toLowerCase();
        for (String graphicExtension : graphicExtensions) {
            if (fileName.endsWith(graphicExtension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * inJustDecodeBounds reads only the image header, so no pixel memory is allocated.
     * BitmapFactory leaves outWidth at -1 when the file is missing or cannot be decoded, which
     * makes the result false.
     */
    private static boolean isBitmapFile(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        return options.outWidth != -1;
    }

    /**
     * Accepts every suffix in the audio table, including playlist and MIDI files such as .M3U and
     * .MID, not only MP3.
     */
    public static boolean isNormalMp3File(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return false;
        fileName = fileName.toLowerCase();
        for (String audioExtension : audioExtensions) {
            if (fileName.endsWith(audioExtension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts every suffix in the video table, not only MP4.
     */
    public static boolean isNormalMp4File(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return false;
        fileName = fileName.toLowerCase();
        for (String videoExtension : videoExtensions) {
            if (fileName.endsWith(videoExtension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDocFile(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return false;
        fileName = fileName.toLowerCase();
        for (String docExtension : docExtensions) {
            if (fileName.endsWith(docExtension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digests the UTF-8 bytes and returns 32 lowercase hex characters. If anything throws,
     * including a null input, the input itself is returned unchanged.
     */
    public static String getMd5(String info)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            byte[] md5Info;
            md5Info = md.digest(
                    info.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : md5Info) {
                // Masking with 0xf0 promotes the byte to int without its sign. For example, (byte)
                // 0xA7 gives a high nibble of 10 and a low nibble of 7, appended as "a7".
                builder.append(HEX_DIGITS[(b & 0xf0) >>> 4 ]);
                builder.append(HEX_DIGITS[b & 0x0f] );
            }
            info = builder.toString();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. An unreadable file, a missing tag,
     * normal orientation and the mirrored or transposed values all yield 0.
     */
    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (exif != null) {
            // -1 is the fallback for a missing tag and skips the switch, leaving degree at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }

            }
        }
        return degree;
    }

    /**
     * Prints at most two decimals and drops trailing zeros, so 1.50 prints as "1.5" and 2.00 as
     * "2". Rounding is half-even by default.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("####.##");

    /**
     * Units step by 1024. Under 1024 bytes the raw count is shown, so 512 gives "512B"; negative
     * sizes give "0B". KB uses float division with DecimalFormat rounding, so 1536 gives "1.5KB".
     * MB and GB first truncate to hundredths with integer division: 1,100,000 bytes gives
     * 110000000 / 1048576 = 104, then 1.04, printed as "1.04MB".
     */
    @NonNull
    public static String getFileSize(long size) {
        if (size < 0) {
            return "0B";
        } else if (size / 1024 < 1) {
            return size + "B";
        } else if (size / (1024 * 1024) < 1) {
            float result = (float) size / 1024;
            return FORMAT.format(result) + "KB";
        } else if (size / (1024 * 1024 * 1024) < 1) {
            float tmp = size * 100 / (1024 * 1024) / (float) 100;
            return FORMAT.format(tmp) + "MB";
        } else {
            // 1024 * 1024 * 1024 is 1073741824, which still fits in int. size * 100 is computed in
            // long because size is long.
            float tmp = size * 100 / (1024 * 1024 * 1024) / (float) 100;
            return FORMAT.format(tmp) + "GB";
        }
    }
}
