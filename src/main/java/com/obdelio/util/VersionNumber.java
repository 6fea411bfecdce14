package com.obdelio.util;

/**
 * A version number such as "11.2.0" or "11.2.0-alpha5": major, minor and
 * micro numbers, possibly followed by a pre-release level.
 */
public final class VersionNumber implements Comparable<VersionNumber>
{
    /**
     * Kinds of versions, from the earliest to the final release.
     */
    public enum LevelType
    {
        /**
         * Declaration order is the order used by compareTo, and the ordinal feeds hashCode.
         * Inserting or moving a constant changes both.
         */
        ALPHA,
        BETA,
        RELEASE_CANDIDATE,
        RELEASE
    }

    public final int major;
    public final int minor;
    public final int micro;
    public final LevelType levelType;
    public final int level;

    /**
     * Creates the number of a release.
     */
    public VersionNumber(int major, int minor, int micro)
    {
        this(major, minor, micro, LevelType.RELEASE, 0);
    }

    /**
     * @param levelType kind of version
     * @param level number within a pre-release sequence, for example 5 for
     * the fifth alpha version; ignored for a release
     */
    public VersionNumber(int major, int minor, int micro,
                         LevelType levelType, int level)
    {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.levelType = levelType;
        // A release always stores level 0, so two releases of the same numbers compare, test and
        // hash equal whatever level was passed.
        this.level = (levelType == LevelType.RELEASE) ? 0 : level;
    }

    /**
     * Orders versions by major, minor, micro numbers, then level type and
     * level: 1.0.0-alpha1 &lt; 1.0.0-beta1 &lt; 1.0.0-rc1 &lt; 1.0.0.
     */
    @Override
    public int compareTo(VersionNumber other)
    {
        int diff = Integer.compare(major, other.major);
        if (diff == 0) {
            diff = Integer.compare(minor, other.minor);
        }
        if (diff == 0) {
            diff = Integer.compare(micro, other.micro);
        }
        if (diff == 0) {
            diff = levelType.compareTo(other.levelType);
        }
        if (diff == 0) {
            diff = Integer.compare(level, other.level);
        }
        return diff;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equality follows compareTo, so it stays consistent with the ordering.
        return (other instanceof VersionNumber) &&
            compareTo((VersionNumber) other) == 0;
    }

    @Override
    public int hashCode()
    {
        // Uses the same five fields as compareTo, so equal versions get equal hashes. For example,
        // 1.0.0 gives ((1*31+0)*31+0)*31 + 3*1000 + 0 = 32791.
        return ((major * 31 + minor) * 31 + micro) * 31 +
            levelType.ordinal() * 1000 + level;
    }

    /**
     * Returns for example "11.2.0" for a release and "11.2.0-alpha5",
     * "11.2.0-beta1" or "11.2.0-rc2" for a pre-release.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(major).append('.').append(minor).append('.').append(micro);
        switch (levelType) {
        case ALPHA:
            buf.append("-alpha").append(level);
            break;
        case BETA:
            buf.append("-beta").append(level);
            break;
        case RELEASE_CANDIDATE:
            buf.append("-rc").append(level);
            break;
        default:
            break;
        }
        return buf.toString();
    }
}
