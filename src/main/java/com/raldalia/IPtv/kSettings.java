/*
 * Holds the app's settings and device facts as static fields shared by all callers, and moves them
 * between a space-separated text file on external storage, the private "PREFERENCE" shared
 * preferences, and the screen and system APIs. readSettings is the entry point. It measures the
 * display, resets defaults, loads the recent-progress list, applies each file line through
 * parseSettingLine, reconciles the client id and password with the preferences, and writes the
 * file back through writeSettings when needed. The recent-progress list keeps playback positions
 * for up to recentProgressMaxSize hashed URLs, most recent first, and mirrors its changes into the
 * preferences. Other methods read sysfs and proc files, run a shell tool and measure views, mostly
 * for a one-time diagnostic dump.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class kSettings {
    /**
     * Screen size in pixels. It is not set here, but measureWidth, measureHeight, getHeight and
     * dumpBuildInfos read it, so it must be filled before they are used.
     */
    public static int measured_screen_x;
    public static int measured_screen_y;
    /**
     * Screen width and height in inches, set by readSettings as pixels divided by dots per inch on
     * each axis.
     */
    public static float physical_w, physical_h;
    /**
     * Diagonal in inches computed from the two sides; for example, 12 by 6.75 gives about 13.77.
     */
    public static double physical_d;
    public static String location_name;
    public static boolean doAnimateMenus;
    private static final String doAnimateMenus_key = "doAnimateMenus";
    public static boolean doAutoStart;
    private static final String doAutoStart_key = "doAutoStart";
    public static boolean doDisplayDebug;
    private static final String doDisplayDebug_key = "doDisplayDebug";
    public static boolean doShowAnalogClock;
    private static final String doShowAnalogClock_key = "doShowAnalogClock";
    public static boolean doResizeSurface;
    private static final String doResizeSurface_key = "doResizeSurface";
    public static boolean doHideTheUI;
    private static final String doHideTheUI_key = "doHideTheUI";
    public static boolean doUseArtificialNumlock;
    private static final String doUseArtificialNumlock_key = "doUseArtificialNumlock";
    public static boolean doShowFavoriteBtns;
    private static final String doShowFavoriteBtns_key = "doShowFavoriteBtns";
    public static boolean doTestSubtitles;
    private static final String doTestSubtitles_key = "doTestSubtitles";
    public static boolean doForceSmallMenu;
    private static final String doForceSmallMenu_key = "doForceSmallMenu";
    private static final String doShowXbmcShortcuts_key = "doShowXbmcShortcuts";
    private static final String doForcelagOnHDChannels_key = "doForcelagOnHDChannels";

    /**
     * One entry of the recent-progress list: a key and the playback position saved for it. The
     * constructors that take no name copy the url into name.
     */
    public static class urlProgress { public String url; public int position;  @SuppressWarnings("unused") public String name;
        public urlProgress(String url1) { this.url = url1; this.position = 0; this.name = url1; }
        public urlProgress(String url, int position) { this.url = url; this.name = url; this.position = position; }
        public urlProgress(String url, String name, int position) { this.url = url; this.name = name; this.position = position; } }

    /**
     * The most recent entry is first. getRecentProgress keeps the list at most
     * recentProgressMaxSize long, and saveCurrentProgress writes into its head.
     */
    public static LinkedList<urlProgress> recentProgress = new LinkedList<>();
    /**
     * Also the number of preference slot pairs that loadRecentProgress reads, so the list starts
     * exactly this long.
     */
    public static int recentProgressMaxSize = 10;
    private static final String clientId_key = "clientId";
    private static final String clientPass_key = "clientPass";
    private static final String lastCmd_key = "lastCmd";
    private static final String locationName_key = "locationName";
    private static final String doIdleShutdownTime_key = "doIdleShutdownTime";
    private static final String nowShowingFontSize_key = "nowShowingFontSize";
    private static final String nextShowingFontSize_key = "nextShowingFontSize";
    /**
     * The settings file sits at the root of external storage, outside the app's private storage,
     * and holds one "key value" pair per line.
     */
    private static String CFG_FILE_NAME = Environment.getExternalStorageDirectory().getPath() + "/IPtv.cfg";
    public static final int default_dim = 75, MAX_ERROR_COUNT = 1;
    public static int lastCmd = 1;
    public static boolean doAskForVLCTranscode = false;
    public static boolean doAskForFFMPEGTranscode = false;
    public static boolean doShowXbmcShortcuts = false;
    public static boolean doForcelagOnHDChannels = false;
    public static boolean doCheckGlobalTrafic = false;
    public static boolean doShowLogos = false;
    public static boolean doEnableTimeShift = true;
    /**
     * In milliseconds; setDefaults replaces this with nine hours before any file value is applied.
     */
    public static int doIdleShutdownTime = 10800000; // 3 hours
    public static int nowShowingFontSize = 26;
    public static int nextShowingFontSize = 20;
    public static int subtitlesFontSize = 26;
    private static final String subtitlesFontSize_key = "subtitlesFontSize";
    public static boolean doResumeWhenPossible = true;
    /**
     * Fallback value that getHdmiStatus returns when the sysfs status file does not exist.
     */
    public static int lastRecievedHDMIStatus = 0;
    public static TVVendor vendor;

    /**
     * Only logs the configuration's dp sizes beside the measured pixel sizes; nothing is stored.
     */
    public static void getScreenCaps(Context c) {
        Configuration config = c.getResources().getConfiguration();
        Log.i("IPtv", "Screen height(Configuration) : " + config.screenHeightDp + " / " +measured_screen_y);
        Log.i("IPtv", "Screen width(Configuration) : " + config.screenWidthDp + "/" + measured_screen_x);
        Log.i("IPtv", "smallest width : " + config.smallestScreenWidthDp);
    }

    /**
     * Always rebuilds the list with exactly recentProgressMaxSize entries, one per slot pair
     * "RECENT_FILE_NAME_i" / "RECENT_FILE_POS_i". A missing slot becomes an entry with an empty
     * url and position 0, so the list is never shorter than the cap after this call.
     */
    public static void loadRecentProgress(Context c) {
        if(recentProgress == null) recentProgress = new LinkedList<>();
        recentProgress.clear();

        for(int i=0;i<recentProgressMaxSize;i++) {
            String url = "RECENT_FILE_NAME_" + i, urlPos = "RECENT_FILE_POS_" + i;
            SharedPreferences prefs = c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            urlProgress it = new urlProgress(prefs.getString(url, ""), prefs.getInt(urlPos, 0));
            recentProgress.addLast(it);
        }
    }

    /**
     * Returns the SHA-256 digest of s as text produced by kCrypt.toHex, or an empty string if any
     * step throws.
     */
    public static String hashValue(String s) {
        String value = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(s.getBytes());
            value = kCrypt.toHex(digest.digest());
        }  catch (Exception e) { e.printStackTrace(); }
        return value;
    }

    /**
     * Writes one slot pair per list index, so slot 0 always holds the head; slots beyond the
     * current size keep their old values. apply() writes to storage in the background.
     */
    public static void saveRecentProgress(Context c) {
        SharedPreferences.Editor ed = c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();
        for(int i=0;i<recentProgress.size();i++) {
            urlProgress it = recentProgress.get(i);
            ed.putString("RECENT_FILE_NAME_" + i, it.url);
            ed.putInt("RECENT_FILE_POS_" + i, it.position);
        }
        ed.apply();
    }

    /**
     * Looks up a URL by its hash and returns the stored position, moving that entry to the head.
     * An unseen URL gets a new head entry with position 0, and the tail is dropped once the list
     * exceeds its cap. The whole list is then saved, leaving the caller's entry in slot 0, which
     * saveCurrentProgress relies on. The hash fills both url and name; the name parameter is not
     * read.
     */
    public static int getRecentProgress(String url, String name, Context c) {
        int res;

        // Entries are keyed by the hash, never by the raw URL.
        url = hashValue(url);
        res = -1;

        // The loop does not stop at a match. After the match moves to index 0, the entries before
        // it shift up by one, so index i now holds an entry already checked and the scan goes on
        // past it. If several entries match, the position of the last one found is returned.
        for(int i=0;i<recentProgress.size();i++) if(recentProgress.get(i).url.equals(url)) {
            urlProgress Obj = recentProgress.get(i);
            res = Obj.position;
            recentProgress.remove(Obj);
            recentProgress.addFirst(Obj);
        }
        // For example, with ten entries from loadRecentProgress, a new URL makes eleven, and the
        // oldest one is removed to leave ten.
        if(res < 0) {
            urlProgress Obj = new urlProgress(url, url, 0);
            recentProgress.addFirst(Obj);
            if (recentProgress.size() > recentProgressMaxSize) recentProgress.removeLast();
            res = 0;
        }
        saveRecentProgress(c);
        return res;
    }

    public static void saveCurrentProgress(int p, Context c) {
        // Precondition: getRecentProgress has put the current item at the head; on an empty list
        // getFirst throws NoSuchElementException. Only the position of slot 0 is written, matching
        // the head.
        recentProgress.getFirst().position = p;
        c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("RECENT_FILE_POS_0", p).apply();
    }


    public static final String bsnettv_http_port = "8181";
    public static final String bsnettv_vlc_port = "8183";
    public static final String chanstop_url = "http://iptv.example:40666/chanstop.ts";

    /**
     * Each endpoint is looked up by index once, when the class is initialised, and stays fixed
     * afterwards.
     */
    public static final String weather_url = BsnetCommunicator.geturl(0);
    public static final String weather_tomorrow_url = BsnetCommunicator.geturl(1);
    public static final String channellist_url  = BsnetCommunicator.geturl(2);
    public static final String version_url = BsnetCommunicator.geturl(3);
    public static final String update_url = BsnetCommunicator.geturl(4);
    public static final String recorded_shows_url = BsnetCommunicator.geturl(5);
    public static final String get_command_url = BsnetCommunicator.geturl(6);
    public static final String date_url = BsnetCommunicator.geturl(7);
    public static final String bsnettv_url = BsnetCommunicator.geturl(8);
    public static final String webhelp_url = BsnetCommunicator.geturl(9);
    public static final String epg_url = BsnetCommunicator.geturl(10);
    public static final String get_records_url = BsnetCommunicator.geturl(11);
    public static final String request_recording_url = BsnetCommunicator.geturl(12);
    public static final String epg_full_url = BsnetCommunicator.geturl(13);
    public static final String hdPicsLocation = BsnetCommunicator.geturl(14);
    public static final String id_url = BsnetCommunicator.geturl(15);

    public static final String additional_file_name = Environment.getExternalStorageDirectory().getPath() + "/iptv_additional.tvc";
    public static String androidId = "";
    public static String clientId = "";
    /**
     * Full length of a client id. parseSettingLine pads a 13-character id with a leading zero to
     * reach it.
     */
    public static int clientIdLength = 14;
    public static String clientPass = "";

    private static final String doCheckGlobalTrafic_key = "doCheckGlobalTrafic";
    /**
     * processorSerial is filled as a side effect of getCPUInfo. version is set only when
     * readSettings finds the settings file.
     */
    public static String processorSerial = "", version = "";

    /**
     * Sets androidId on every call, but writes the sysinfo.txt report only when that file does not
     * exist yet. The report gathers build fields, screen size, the codec list, networks, features,
     * display metrics and /proc/cpuinfo. Because getCPUInfo sets processorSerial, that field stays
     * empty when the report file already exists.
     */
    public static void dumpBuildInfos(Context c) {
        Log.i("IPtv", "locale str = " + locationStr(c));
        androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

        String dumpFileName = Environment.getExternalStorageDirectory() + "/sysinfo.txt";
        File myFile = new File(dumpFileName);

        if (!myFile.exists())
            try {
                myFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(myFile);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                // The first report line is the bare client id, with no key before it.
                myOutWriter.append(clientId + "\n");
                myOutWriter.append("Android ID="  + androidId + "\n");
                myOutWriter.append("model=" + Build.MODEL + "\n");
                myOutWriter.append("ScreenX=" + measured_screen_x + "\n");
                myOutWriter.append("ScreenY=" + measured_screen_y + "\n");
                myOutWriter.append("board=" + Build.BOARD + "\n");
                myOutWriter.append("brand=" + Build.BRAND + "\n");
                myOutWriter.append("cpu_abi=" + Build.CPU_ABI + "\n");
                myOutWriter.append("cpu_abi2=" + Build.CPU_ABI2 + "\n");
                myOutWriter.append("device=" + Build.DEVICE + "\n");
                myOutWriter.append("display=" + Build.DISPLAY + "\n");
                myOutWriter.append("fingerprint=" + Build.FINGERPRINT + "\n");
                myOutWriter.append("hardware=" + Build.HARDWARE + "\n");
                myOutWriter.append("host=" + Build.HOST + "\n");
                myOutWriter.append("id=" + Build.ID + "\n");
                myOutWriter.append("manufacturer=" + Build.MANUFACTURER + "\n");
                myOutWriter.append("product=" + Build.PRODUCT + "\n");
                myOutWriter.append("serial=" + Build.SERIAL + "\n");
                myOutWriter.append("tags=" + Build.TAGS + "\n");
                myOutWriter.append("version.sdk=" + Build.VERSION.SDK_INT + "\n");
                myOutWriter.append("version.release=" + Build.VERSION.RELEASE + "\n");
                myOutWriter.append("version.codename=" + Build.VERSION.CODENAME + "\n");
                myOutWriter.append("version.incremental=" + Build.VERSION.INCREMENTAL + "\n");
                // getStagefrightProps blocks until the external command exits, so this step can
                // take a while.
                myOutWriter.append("\nStagefright components:\n" + getStagefrightProps());
                myOutWriter.append("\nNetworks: \n" + getNetworks(c));
                myOutWriter.append("\nFeatures: \n" + getDeviceFeatues(c));
                myOutWriter.append("\nDisplay Metrics: \n" + getDisplayMetrics(c));
                myOutWriter.append("\nCPU: \n" + getCPUInfo());

                myOutWriter.close();
                fOut.close();
            } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Measures with the width capped at the screen width and the height unbounded, so the result
     * is the view's natural width, wrapped at screen width. If measured_screen_x is still 0, the
     * cap is 0 pixels.
     */
    public static int measureWidth(View text) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measured_screen_x, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        text.measure(widthMeasureSpec, heightMeasureSpec);
        return text.getMeasuredWidth();
    }

    /**
     * Same measurement as measureWidth but returns the height, for example the total height of
     * wrapped text lines.
     */
    public static int measureHeight(View text) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measured_screen_x, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        text.measure(widthMeasureSpec, heightMeasureSpec);
        return text.getMeasuredHeight();
    }
    /**
     * Builds a throwaway TextView with the text size in pixels rather than scaled units, then
     * measures it as measureHeight does. The context is needed only to create the view.
     */
    public static int getHeight(Context context, String text, int textSize) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measured_screen_x, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();
    }

    /**
     * Concatenates every line of the interface address file with no separator. Returns an empty
     * string when the file is missing, and whatever was read so far if reading fails midway.
     */
    public static String getEth0Mac() {
        String fn = "/sys/class/net/eth0/address", r = "";

        if(!(new File(fn).exists())) return "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(fn)));
            String aLine;

            while ((aLine = br.readLine()) != null) r += aLine;
            if (br != null) { br.close(); }
        } catch (IOException ignored) { }
        return r;
    }

    /**
     * Reads the first line in "name=value" form: a value of 1 gives 1, a value of 0 gives -1, and
     * any other value or a line without '=' gives 0. For example, "HDMI=0" returns -1. A missing
     * file returns lastRecievedHDMIStatus, and a non-numeric value falls into the catch and
     * returns 0.
     */
    public static int getHdmiStatus() {
        String fn = "/sys/devices/virtual/disp/disp/attr/hdmi_hpd";
        int res = 0;
        if(!(new File(fn).exists())) return lastRecievedHDMIStatus;

        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(fn)));
            String r = br.readLine();
            if (br != null) { br.close(); }

            if(!r.isEmpty()) {
                String[] line = r.split("=");
                if (line.length > 1) {
                    int ri = Integer.parseInt(line[1].trim());
                    if (ri == 0) res = -1;
                    if (ri == 1) res = 1;
                }
            }
        } catch (NumberFormatException | IOException ignored) { }
        return res;
    }

    /**
     * Text block for the dump. The last line divides pixel width by horizontal dpi, for example
     * 1280 / 160 = 8.0 inches, and has no trailing newline.
     */
    private static String getDisplayMetrics(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        String r = "";
        r += "density=" + dm.density + "\n";
        r += "densityDpi=" + dm.densityDpi + "\n";
        r += "heightPixels=" + dm.heightPixels + "\n";
        r += "widthPixels=" + dm.widthPixels + "\n";
        r += "xdpi=" + dm.xdpi + "\n";
        r += "ydpi=" + dm.ydpi + "\n";
        r += "physical width = " + (dm.widthPixels/dm.xdpi) + " inches";
        return r;
    }

    /**
     * Returns the whole file with each line ended by "\n", or "" when /proc/cpuinfo is absent.
     */
    private static String getCPUInfo() {
        StringBuffer sb = new StringBuffer();

        if(!(new File("/proc/cpuinfo").exists())) return "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
            String aLine, lastLine = null;

            while ((aLine = br.readLine()) != null) { sb.append(aLine + "\n"); lastLine = aLine; }
            // the last line of cpuinfo holds the serial as "Serial : value"
            if(lastLine != null && lastLine.split(":").length > 1) processorSerial = lastLine.split(":")[1].trim();
            if (br != null) { br.close(); }
        } catch (IOException e) { e.printStackTrace(); }

        return sb.toString();
    }

    /**
     * One system feature name per line, in the order the package manager lists them.
     */
    public static String getDeviceFeatues(Context c) {
        String res = "";
        PackageManager pm = c.getPackageManager();
        FeatureInfo[] featuresList = pm.getSystemAvailableFeatures();

        for (FeatureInfo f : featuresList) res = res + f.name + "\n";

        return res;
    }

    /**
     * One line per network reported by the connectivity manager, numbered by array index, such as
     * "Network0: type=WIFI , isAvaiable=true, ...".
     */
    public static String getNetworks(Context c) {
        ConnectivityManager cm =  (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] nets = cm.getAllNetworkInfo();
        String res = "";

        for(int i=0;i<nets.length;i++)
            res += "Network" + i + ": type=" + nets[i].getTypeName() + " , isAvaiable=" + nets[i].isAvailable() + ", isConnected=" + nets[i].isConnected() + ", extra:" + nets[i].getExtraInfo() + ", detailedState=" + nets[i].getDetailedState().toString() +"\n";
        return res;
    }

    /**
     * Runs "stagefright -l", waits for it to exit, and only then reads its standard output.
     * Returns that text when the exit code is 0, and "" for any other exit code or for an I/O or
     * interrupt error.
     */
    public static String getStagefrightProps() {
        try {
            StringBuffer echo = new StringBuffer();

            Process proc = Runtime.getRuntime().exec("stagefright -l");
            proc.waitFor();
            int exit = proc.exitValue();

            if (exit == 0) {
                InputStreamReader reader = new InputStreamReader(proc.getInputStream());
                BufferedReader buffer = new BufferedReader(reader);
                String line = "";

                while ((line = buffer.readLine()) != null) echo.append(line + "\n");
                proc.destroy();
                return echo.toString();

            }
        } catch (IOException e) { e.printStackTrace();
        } catch (InterruptedException e) { e.printStackTrace(); }

        return "";
    }

    /**
     * Splits on single spaces and stores the value in the field whose key matches the first token;
     * a line with fewer than two tokens changes nothing. The result is true for any line except
     * one made only of spaces, because String.split drops trailing empty strings: " " gives zero
     * tokens, while "" gives one. Numeric keys use Integer.parseInt, so a bad number throws
     * NumberFormatException to the caller. Unknown keys, including the "ver" header that
     * writeSettings emits, are only logged.
     */
    public static boolean parseSettingLine(String line) {
        String[] lineContents = line.split(" ");
        boolean res = lineContents.length > 0;

        if (lineContents.length > 1) {
            if (lineContents[0].equals(doAnimateMenus_key))
                doAnimateMenus = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doShowAnalogClock_key))
                doShowAnalogClock = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doAutoStart_key))
                doAutoStart = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doDisplayDebug_key))
                doDisplayDebug = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doResizeSurface_key))
                doResizeSurface = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doHideTheUI_key))
                doHideTheUI = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doUseArtificialNumlock_key))
                doUseArtificialNumlock = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doShowFavoriteBtns_key))
                doShowFavoriteBtns = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(clientPass_key))
                clientPass = lineContents[1];
            else if (lineContents[0].equals(doTestSubtitles_key))
                doTestSubtitles = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doForceSmallMenu_key))
                doForceSmallMenu = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doShowXbmcShortcuts_key))
                doShowXbmcShortcuts = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doForcelagOnHDChannels_key))
                doForcelagOnHDChannels = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doCheckGlobalTrafic_key))
                doCheckGlobalTrafic = Boolean.parseBoolean(lineContents[1]);
            else if (lineContents[0].equals(doIdleShutdownTime_key))
                doIdleShutdownTime = Integer.parseInt(lineContents[1]);
            else if (lineContents[0].equals(nowShowingFontSize_key))
                nowShowingFontSize = Integer.parseInt(lineContents[1]);
            else if (lineContents[0].equals(nextShowingFontSize_key))
                nextShowingFontSize = Integer.parseInt(lineContents[1]);
            else if (lineContents[0].equals(subtitlesFontSize_key))
                subtitlesFontSize = Integer.parseInt(lineContents[1]);
            else if (lineContents[0].equals(locationName_key)) {
                // The location may contain spaces, so all tokens after the key are joined back
                // with single spaces; for example, "locationName New York" gives "New York".
                location_name = "";
                for (int i = 1; i < lineContents.length; i++)
                    location_name += lineContents[i] + " ";
                location_name = location_name.trim();
            }
            else if (lineContents[0].equals(clientId_key)) { clientId = lineContents[1];
                // For example, "1234567890123" becomes "01234567890123", reaching clientIdLength.
                if(clientId.length() == 13) clientId = '0' + clientId; }
            else if (lineContents[0].equals(lastCmd_key))
                lastCmd = Integer.parseInt(lineContents[1]);
            else
                Log.e("IPtv", "Unrecognized config var : " + lineContents[0]);
        }
        return res;
    }

    /**
     * Returns parseSettingLine's result for the file's last parsed line, or false when the file is
     * missing or unreadable; only in the false case is the file written from the current values.
     * Order matters: defaults and the screen-based menu flag come first so file values can
     * override them, and the client id is reconciled with the preferences only after the file is
     * read.
     */
    public static boolean readSettings(Context c) {
        boolean res = false;
        vendor = new TVVendor(c);
        Display d = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        d.getMetrics(dm);
        // Inches per axis; for example, 1920 pixels at 160 dpi gives 12.
        physical_w =  dm.widthPixels / dm.xdpi;
        physical_h = dm.heightPixels / dm.ydpi;
        physical_d = Math.sqrt(physical_h*physical_h + physical_w*physical_w);

        Log.i("IPtv", "physical w=" + Float.toString(physical_w) + " , h=" + physical_h + " dia=" + physical_d);
        setDefaults();
        // Depends on the screen rather than the file, but a doForceSmallMenu or doShowFavoriteBtns
        // line in the file still overrides it later.
        doForceSmallMenu = !c.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
        if(doForceSmallMenu) doShowFavoriteBtns = false;

        loadRecentProgress(c);

        File myFile = new File(CFG_FILE_NAME);
        if (myFile.exists())
            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                // version is read only in this branch, so it stays "" when there is no settings
                // file.
                if (pInfo != null) version = pInfo.versionName;

                FileInputStream fIn = new FileInputStream(myFile);
                InputStreamReader myReader = new InputStreamReader(fIn);
                BufferedReader buffreader = new BufferedReader(myReader);
                String line;

                // a bad number skips its own line only
                while (( line = buffreader.readLine()) != null)
                    try { res = parseSettingLine(line); } catch (NumberFormatException e) { e.printStackTrace(); }
                buffreader.close();
            } catch (FileNotFoundException e) { e.printStackTrace(); }
            catch (IOException e) { e.printStackTrace(); }
            catch (NumberFormatException e) { e.printStackTrace(); }
            catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

        // One fixed id is mapped to the fourteen-zero placeholder, which from here on counts the
        // same as no id.
        if(clientId.equals("03042735462836")) clientId = "00000000000000";
        // fall back to the id kept in the preferences when the config file has none
        String preffclientId = c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString(clientId_key,"");

        // When the file gives no usable id, the id stored in the preferences is adopted and the
        // location defaults follow it. When the file gives a real id and none is stored yet, the
        // id and the encrypted password are saved; commit() writes synchronously.
        if(clientId.isEmpty() || clientId.equals("00000000000000")) {
            if(!preffclientId.isEmpty()) { clientId = preffclientId; setDefaultsForId(); }
        } else if(preffclientId.isEmpty()) {
            c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString(clientId_key, clientId).putString(clientPass_key, kCrypt.encrypt(clientPass)).commit();
        }
        // The placeholder does not survive past this point, so later code sees an id of zeros as
        // "".
        if(clientId.equals("00000000000000")) clientId = "";
        // the password is kept in the preferences only, out of the shared config file
        if(clientPass.isEmpty()) clientPass = kCrypt.decrypt(c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString(clientPass_key, ""));

        // Logos are off for ids beginning with 9002 or 9003, and when there is no id.
        doShowLogos = !(clientId.startsWith("9003") || clientId.startsWith("9002") || clientId.isEmpty());

        if (!res) writeSettings(c);
        return res;
    }

    /**
     * Sets logo visibility and the location from the client id prefix: "0204" and "044" each pick
     * a fixed city, and any other id picks the third default.
     */
    private static void setDefaultsForId() {
        doShowLogos = !(clientId.startsWith("9003") || clientId.startsWith("9002") || clientId.isEmpty());

        if(clientId.startsWith("0204")) location_name = "Бургас";
        else if(clientId.startsWith("044")) location_name = "London";
        else location_name = "София";
    }

    /**
     * Truncates and rewrites the file from scratch with only the keys listed below. The password
     * goes only to the preferences, after kCrypt.encrypt. When the preferences hold no id yet,
     * setDefaultsForId first overwrites the location from the current id. All failures, including
     * runtime exceptions, are swallowed, so callers cannot tell whether the write happened.
     */
    public static void writeSettings(Context c) {
        File myFile = new File(CFG_FILE_NAME);

        try {
            SharedPreferences sp = c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            // The "-" default marks an absent key; an empty stored id is handled the same way.
            String storedId = sp.getString(clientId_key, "-");
            if(storedId.isEmpty() || storedId.equals("-")) setDefaultsForId();

            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            // parseSettingLine reads this header back as an unrecognised key and only logs it.
            myOutWriter.append("ver 1.2\n");

            myOutWriter.append(doAutoStart_key + " " + doAutoStart + "\n");
            myOutWriter.append(doAnimateMenus_key + " " + doAnimateMenus + "\n");
            myOutWriter.append(doDisplayDebug_key + " " + doDisplayDebug + "\n");
            myOutWriter.append(doHideTheUI_key + " " + doHideTheUI + "\n");
            myOutWriter.append(doUseArtificialNumlock_key+ " " + doUseArtificialNumlock + "\n");
            myOutWriter.append(clientId_key + " " + clientId + "\n");
            myOutWriter.append(doShowAnalogClock_key + " " + doShowAnalogClock + "\n");
            myOutWriter.append(doResizeSurface_key + " " + doResizeSurface + "\n");
            myOutWriter.append(doShowFavoriteBtns_key + " " + doShowFavoriteBtns + "\n");
            myOutWriter.append(doTestSubtitles_key + " " + doTestSubtitles + "\n");
            myOutWriter.append(lastCmd_key + " " + lastCmd + "\n");
            myOutWriter.append(doForceSmallMenu_key + " " + doForceSmallMenu + "\n");
            myOutWriter.append(doShowXbmcShortcuts_key + " " + doShowXbmcShortcuts + "\n");
            // A location containing spaces is written as is; parseSettingLine joins the tokens
            // back together.
            myOutWriter.append(locationName_key + " " + location_name + "\n");
            myOutWriter.append(doIdleShutdownTime_key + " " + doIdleShutdownTime + "\n");
            myOutWriter.append(nowShowingFontSize_key + " " + nowShowingFontSize + "\n");
            myOutWriter.append(nextShowingFontSize_key + " " + nextShowingFontSize + "\n");
            myOutWriter.append(doCheckGlobalTrafic_key + " " + doCheckGlobalTrafic + "\n");
            myOutWriter.append(subtitlesFontSize_key + " " + subtitlesFontSize + "\n");

            myOutWriter.close();
            fOut.close();
            // The id and encrypted password reach the preferences only after the file is closed,
            // so an I/O failure skips them too.
            sp.edit().putString(clientId_key, clientId).putString(clientPass_key, kCrypt.encrypt(clientPass)).commit();
        } catch (IOException e) { e.printStackTrace();
        } catch (Exception ignored) {}
    }

    /**
     * Masks out the size bits of screenLayout, so both large and extra-large layouts return true.
     */
    public static boolean isLarge(Context context) {
        if( (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ) return true;
        return false;
    }

    /**
     * Resets settings to built-in values, with several flags turned on only for a fixed set of
     * device model names. readSettings calls this before reading the file, so values in the file
     * win.
     */
    public static void setDefaults() {
        boolean is_bsnet = Build.MODEL.startsWith("BSNET")
                || Build.MODEL.equals("SN6B3A_EU012")
                || Build.MODEL.equals("STV-400STB") || Build.MODEL.equals("M8S") || Build.MODEL.startsWith("FI_TV");

        doAutoStart = is_bsnet;
        doAnimateMenus = false;
        doDisplayDebug = false;
        doHideTheUI = true;
        doUseArtificialNumlock = false;
        doShowAnalogClock = true;
        doResizeSurface = false;
        doShowFavoriteBtns = is_bsnet;
        doTestSubtitles = true;
        doForceSmallMenu = false;
        doEnableTimeShift = true;
        subtitlesFontSize = 32;
        // Nine hours in milliseconds (32,400,000), replacing the field's initial three hours.
        doIdleShutdownTime = 60*60*1000*9;

        doShowXbmcShortcuts = Build.MODEL.equals("BSNET-1310") || Build.MODEL.equals("BSNET-1308")
                || Build.MODEL.equals("BSNET-1401") || Build.MODEL.equals("BSNET-1403")
                || Build.MODEL.equals("SN6B3A_EU012") || Build.MODEL.equals("STV-400STB")
                || Build.MODEL.equals("Allwinner_UPD_A20") || Build.MODEL.equals("FI_TV01") || Build.MODEL.equals("FI_TV0102")
                || Build.MODEL.equals("BSNET-1406") || Build.MODEL.startsWith("FI_TV") || Build.MODEL.equals("M8S");
        doForcelagOnHDChannels = is_bsnet;
        doCheckGlobalTrafic = is_bsnet;

        // Uses whatever clientId holds when called. From readSettings that is the value left from
        // any earlier load, or "" on first run, which falls to the third branch.
        if(clientId.startsWith("0204")) location_name = "Бургас";
        else if(clientId.startsWith("044")) location_name = "London";
        else location_name = "Sofia";

        Log.i("IPtv", "setting defaults for " + Build.MODEL);
    }

    /**
     * For example, location "London" with a UK English locale gives "London,en_GB".
     */
    public static String locationStr(Context c) {
        Locale current = c.getResources().getConfiguration().locale;
        return location_name + "," + current.toString();
    }

    public static void setVendor(String vendor) {
    }

    /**
     * Returns the modification time of the classes.dex entry inside the installed APK, formatted
     * with the default locale's short date-time style. Returns "" on any failure, including a
     * missing entry, where the null lookup result throws inside the try.
     */
    public static String versionDate(final Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            String s = SimpleDateFormat.getInstance().format(new Date(time));
            Log.i("IPtv", "version date = " + s);
            zf.close();
            return s;
        } catch (Exception e) { e.printStackTrace(); }

        return "";
    }
}
