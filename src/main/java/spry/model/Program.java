package spry.model;

/**
 * A test program, by name and revision; the id is the database's.
 */
public class Program {
    /**
     * Null until set.
     */
    private Long id;
    private String name;
    private String revision;

    public Program(String name, String revision) {
        this.name = name;
        this.revision = revision;
    }

    /**
     * A program from its name and revision joined by '|'; with no '|' the value is the name.
     */
    public static Program makeFromConcatenatedValues(String value) {
        // Splits at the last '|', so "a|b|c" gives name "a|b" and revision "c".
        int bar = value.lastIndexOf('|');
        return bar < 0 ? new Program(value, "") : new Program(value.substring(0, bar), value.substring(bar + 1));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return name;
    }
}
