// Stand-in for the licence server that the native core asks to validate a licence key: it
// cannot be reached from here, so it refuses every key.
package nativecore;

final class LicenceServer {
    private LicenceServer() {
    }

    static boolean validate(String licenseKey, String environment) {
        return false;
    }
}
