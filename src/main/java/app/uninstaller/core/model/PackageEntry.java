package app.uninstaller.core.model;

/**
 * One service that a package declares, as the services screen lists it.
 */
public class PackageEntry {
    public String packageName;
    public String className;
    public String serviceName;
    public boolean enabled;
    public boolean running;
}
