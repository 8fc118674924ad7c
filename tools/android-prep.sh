#!/usr/bin/env bash
# Makes unpacked AARs usable by a plain Maven build (no Android SDK, no Gradle).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy-dependencies put
#   compile/runtime AARs in $TARGET/aar/main/*.aar and all test-classpath AARs in $TARGET/aar/test/*.aar.
#  0. each AAR is unzipped next to itself; its res/ is normalised for aapt v1 (see below)
#  1. jetify: the listed AARs (built against android.support.*) are rewritten with jarjar (tools/jetify-rules.txt)
#  2. every AAR's classes.jar (+ libs/*.jar) is unpacked into target/classes (main) or target/test-classes (test-only)
#  3. Debian's aapt (Android 10) compiles app + AAR resources against Debian's framework-res.apk:
#     R.java for the app package, for each extra package, and for every AAR package that has resources;
#     plus target/resources.ap_ which Robolectric (binary resources mode) loads.
# usage: android-prep.sh BASEDIR TARGETDIR EXTRA_R_PACKAGES JETIFY_AARS
#   EXTRA_R_PACKAGES  colon-separated packages that get an R class besides the manifest's (e.g. com.mobie.lib_tool)
#   JETIFY_AARS       colon-separated groupId.artifactId of AARs built against the old support library
set -euo pipefail
BASEDIR=$1
TARGET=$2
EXTRA=${3:-}
JETIFY=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

AAR=$TARGET/aar
JARJAR=$TARGET/tools/jarjar.jar

# maven-dependency-plugin copied the .aar files to $AAR/main and $AAR/test; unzip each into a folder of its own
for scope in main test; do
  for f in "$AAR/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # test-only folder: skip what is already a main AAR (copy-dependencies cannot select "test scope only")
    if [ "$scope" = test ] && [ -f "$AAR/main/$(basename "$f")" ]; then rm -rf "$d" "$f"; continue; fi
    # AAR resources are written for aapt2; rewrite the few aapt2-only forms that Android 10's aapt (v1) rejects
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;            # <id name=x/> -> <item type="id">
        s{(<attr\b[^>]*\bname="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;   # android:* attr re-declared with format
        s{<attr\b([^>]*?)\s+format="[^"]*"([^>]*\bname="android:[^"]*")}{<attr$1$2}g;'
      # aapt2 accepts forward references to ids declared later with @+id; aapt1 does not: make every reference declaring
      find "$d/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    fi
  done
done

unpack_classes() { # $1 = aar dir, $2 = destination
  local d=$1 dest=$2 cj=$1/classes.jar
  mkdir -p "$dest"
  if [ -f "$cj" ]; then
    if [[ ":$JETIFY:" == *":$(basename "$d" | sed -E 's/-[0-9][^-]*$//'):"* ]]; then
      echo "jetify: $(basename "$d")"
      java -jar "$JARJAR" process "$BASEDIR/tools/jetify-rules.txt" "$cj" "$d/classes-jetified.jar"
      cj=$d/classes-jetified.jar
    fi
    unzip -qo "$cj" -d "$dest"
  fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  rm -f "$dest/META-INF/MANIFEST.MF"
  return 0
}

for d in "$AAR"/main/*/; do unpack_classes "${d%/}" "$TARGET/classes"; done
if [ -d "$AAR/test" ]; then for d in "$AAR"/test/*/; do unpack_classes "${d%/}" "$TARGET/test-classes"; done; fi

# --- resources ---
args=(package -f -m --auto-add-overlay
      -M "$BASEDIR/src/main/AndroidManifest.xml"
      -I "$FRAMEWORK_RES"
      -S "$BASEDIR/src/main/res")
pkgs=()
[ -n "$EXTRA" ] && pkgs+=("$EXTRA")
for d in "$AAR"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
[ -d "$BASEDIR/src/main/assets" ] && args+=(-A "$BASEDIR/src/main/assets")
mkdir -p "$TARGET/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT" "${args[@]}" --extra-packages "$extra" -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_" \
  2> >(grep -v -e 'warning: string .* has no default translation' -e '^ *$' >&2)
echo "aapt: R for ${#pkgs[@]} extra packages, $(unzip -l "$TARGET/resources.ap_" | tail -1 | awk '{print $2}') files in resources.ap_"
