#!/usr/bin/env bash
# Called by Maven in generate-sources: android-build.sh LOCAL_REPO
# Maven puts no AAR's classes on a class path, so this fetches the libraries of android-libs.txt,
# unpacks their classes into target/classes (test scope: target/test-classes), links the app's and
# the libraries' resources with aapt and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target/android; CLS=$PWD/target/classes; TCLS=$PWD/target/test-classes
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP=com/example/rollenpruefstand
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install aapt android-framework-res" >&2; exit 1; }
if [ -f "$B/stamp" ] && [ -z "$(find android-libs.txt "$0" src/main/AndroidManifest.xml src/main/res src/main/java/$APP/R.java -newer "$B/stamp" | head -1)" ]; then
  echo "android-build: up to date"; exit 0
fi
rm -rf "$B"; mkdir -p "$B/gen" "$CLS" "$TCLS"

# 1. fetch each library as it is published (aar or jar), without its dependencies: the list is the whole graph
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>android-libs</artifactId><version>0</version><dependencies>'
  awk -F'[ :]' '!/^#/ && NF {printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><scope>%s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $2, $3, $4, $5, $1}' android-libs.txt
  echo '</dependencies></project>'
} > "$B/libs.xml"
mvn -B -q -Dmaven.repo.local="$1" -f "$B/libs.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory="$B/libs" -Dmdep.useSubDirectoryPerScope=true

# 2. unpack: a jar as it is, an AAR's classes.jar (and libs/*.jar); META-INF/services files are merged
unpack() { # jar destdir
  local tmp; tmp=$(mktemp -d); (cd "$tmp" && jar xf "$1")
  rm -rf "$tmp/META-INF/versions" "$tmp/module-info.class" "$tmp/META-INF/MANIFEST.MF"
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$2/META-INF/services"
    for f in "$tmp"/META-INF/services/*; do cat "$f" >> "$2/META-INF/services/${f##*/}"; echo >> "$2/META-INF/services/${f##*/}"; done
    rm -rf "$tmp/META-INF/services"
  fi
  cp -r "$tmp"/. "$2"/; rm -rf "$tmp"
}
RES_ARGS=(); PKGS=()
for f in "$B"/libs/*/*; do
  case $f in */test/*) dest=$TCLS ;; *) dest=$CLS ;; esac
  case $f in
    *.jar) unpack "$f" "$dest" ;;
    *.aar) x="$B/aar/$(basename "$f" .aar)"; mkdir -p "$x"; (cd "$x" && jar xf "$f")
           for j in "$x/classes.jar" "$x"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$dest"; done
           if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
             # aapt v1 knows API 29: drop android:lStar (API 31); it has no <id/> tag
             find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
               -e '/android:lStar/d' -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' {} +
             RES_ARGS+=(-S "$x/res")
           fi
           [ -s "$x/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)") ;;
  esac
done

# 3. resources: the app's first, the libraries' as overlays; an R class for every library package.
# aapt reads a copy of the manifest without dataExtractionRules (API 31).
sed -E 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$B/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/AndroidManifest.xml" -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$B/gen" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$B/resources.ap_"
# the app's R.java is committed: its ids must be aapt's; aapt's copy is dropped
grep -o '[A-Za-z_]* = 0x[0-9A-Fa-f]*' src/main/java/$APP/R.java | tr -d ' ' | while read -r id; do
  grep -qi "int $id;" "$B/gen/$APP/R.java" || { echo "R.java: $id is not aapt's id" >&2; exit 1; }
done
rm "$B/gen/$APP/R.java"
javac -nowarn -d "$CLS" $(find "$B/gen" -name R.java)

# 4. Robolectric (binary resources) reads this from the test class path
mkdir -p "$TCLS/com/android/tools"
cat > "$TCLS/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=${APP//\//.}
PROPS
touch "$B/stamp"
echo "android-build: ${#PKGS[@]} R packages"
