# Writes R.java for one AAR from its R.txt (the AAR's manifest package is passed as pkg). Debian's
# aapt can't compile these libraries' resources, and their code only keys view tags and lookups by
# these ids, so each entry gets its own id in a range the app's resources don't use.
BEGIN { print "package " pkg ";\npublic final class R {"; n = base }
$1 == "int" && $2 != "styleable" { v[$2] = v[$2] sprintf("    public static final int %s = 0x%08x;\n", $3, n++) }
$1 == "int" && $2 == "styleable" { v[$2] = v[$2] sprintf("    public static final int %s = %s;\n", $3, $4) }
$1 == "int[]" { line = $0; sub(/^[^{]*/, "", line); v["styleable"] = v["styleable"] sprintf("    public static final int[] %s = %s;\n", $3, line) }
END { for (t in v) print "  public static final class " t " {\n" v[t] "  }"; print "}" }
