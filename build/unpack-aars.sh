# Run in the folder of copied AARs: unpacks each one's classes.jar into $1 (the class output) and
# writes R.java for its package from its R.txt into $2 (see library-r.awk).
n=0
for a in *.aar; do
    jar xf "$a" classes.jar && (cd "$1" && jar xf "$OLDPWD/classes.jar") && rm classes.jar || exit 1
    jar xf "$a" AndroidManifest.xml R.txt
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' AndroidManifest.xml | head -1)
    if [ -s R.txt ]; then
        n=$((n + 1)); d="$2/$(echo "$pkg" | tr . /)"
        mkdir -p "$d" && awk -v pkg="$pkg" -v base=$((0x7e000000 + n * 0x10000)) -f "$(dirname "$0")/library-r.awk" R.txt > "$d/R.java" || exit 1
    fi
    rm -f R.txt AndroidManifest.xml
done
