/*
 * Plain data bean for one row of the app lists, filled by loaders and completed lazily by
 * AppListAdapter, which sets icon, size and install date while they are still null or 0. The same
 * instances are shared between adapter copies and fragment lists, so the selected flag set by a
 * checkbox is what InstallTask reads. Every field but the icon goes through serialization.
 */
package app.uninstaller.core.model;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * One app or APK file as the lists show it. Lists are saved with ObjectOutputStream, so the icon
 * is transient and loaded again when needed. Sizes are in MB; type 1 is a system app.
 */
public class AppInfo implements Serializable {
    /**
     * Kept fixed so saved lists still load; a stream written with a different value fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String packageName;
    private String sourceDir;
    private String publicSourceDir;
    private String versionName;
    private int versionCode;
    /**
     * Version code read from an APK file; FileUtils uses it instead of versionCode when file is
     * set.
     */
    private int archiveVersionCode;
    private int flags;
    private int type;
    /**
     * AppListAdapter shows "Running" for the value 1.
     */
    private int runningState;
    /**
     * AppListAdapter treats 0 as not measured and then measures the file or source dir.
     */
    private double size;
    private double cacheSize;
    private double dataSize;
    /**
     * Null until first needed; AppListAdapter then takes the file's last-modified time.
     */
    private Date installDate;
    /**
     * Set for APK files on storage; null marks an installed package.
     */
    private File file;
    private boolean selected;
    private transient Drawable icon;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getSourceDir() { return sourceDir; }
    public void setSourceDir(String sourceDir) { this.sourceDir = sourceDir; }
    public String getPublicSourceDir() { return publicSourceDir; }
    public void setPublicSourceDir(String publicSourceDir) { this.publicSourceDir = publicSourceDir; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public int getVersionCode() { return versionCode; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public int getArchiveVersionCode() { return archiveVersionCode; }
    public void setArchiveVersionCode(int archiveVersionCode) { this.archiveVersionCode = archiveVersionCode; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getRunningState() { return runningState; }
    public void setRunningState(int runningState) { this.runningState = runningState; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    /**
     * Uses the default locale, so 1.5 gives "1.50", or "1,50" where the comma is the decimal
     * separator.
     */
    public String getSizeText() { return String.format("%.2f", size); }
    public double getCacheSize() { return cacheSize; }
    public void setCacheSize(double cacheSize) { this.cacheSize = cacheSize; }
    public double getDataSize() { return dataSize; }
    public void setDataSize(double dataSize) { this.dataSize = dataSize; }
    public Date getInstallDate() { return installDate; }
    public void setInstallDate(Date installDate) { this.installDate = installDate; }
    public File getFile() { return file; }
    public void setFile(File file) { this.file = file; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
}
