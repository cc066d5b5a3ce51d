/*
 * Holds an OS kernel version as separate distro, kernel, major, minor and patch strings, with
 * Lombok generating the accessors, equals and hashCode. matches treats this instance as a pattern
 * checked against another version, and toString prints only the fields that are set.
 */
package zalvovio.com.alibaba.cpc.os;

import java.util.Objects;

import lombok.Data;

@Data
public class OSKernelVersion {
    private String distro;
    private String kernel;
    private String major;
    private String minor;
    private String patch;

    public OSKernelVersion() {

    }

    public OSKernelVersion(String distro, String kernel, String major, String minor, String patch) {
        this.distro = distro;
        this.kernel = kernel;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * A null field in this is a wildcard, and a non-null field must equal the same field of that;
     * a pattern with only major "5" matches major 5 with any minor, but not major 4.
     */
    public boolean matches(OSKernelVersion that) {
        if (this.distro != null && !Objects.equals(this.distro, that.distro)) {
            return false;
        }

        if (this.kernel != null && !Objects.equals(this.kernel, that.kernel)) {
            return false;
        }

        if (this.major != null && !Objects.equals(this.major, that.major)) {
            return false;
        }

        if (this.minor != null && !Objects.equals(this.minor, that.minor)) {
            return false;
        }

        if (this.patch != null && !Objects.equals(this.patch, that.patch)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Every field except distro is written with a leading space, so a value without a distro
        // starts with a space, as in " major=5 minor=10".
        StringBuilder b = new StringBuilder();

        if (this.distro != null) {
            b.append(String.format("distro=%s", this.distro));
        }

        if (this.kernel != null) {
            b.append(String.format(" kernel=%s", this.kernel));
        }

        if (this.major != null) {
            b.append(String.format(" major=%s", this.major));
        }

        if (this.minor != null) {
            b.append(String.format(" minor=%s", this.minor));
        }

        if (this.patch != null) {
            b.append(String.format(" patch=%s", this.patch));
        }

        return b.toString();
    }
}
