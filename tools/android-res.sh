#!/usr/bin/env bash
# Android part of the Maven build; exec-maven-plugin runs it in generate-sources, after
# maven-dependency-plugin:build-classpath has written the resolved AAR files to
# target/aars.txt (compile+runtime scope) and target/aars-test.txt (test-only scope).
#  0. explodes each AAR into target/aar/<file name>/ (AAPT1 cannot read aapt2's <id name=""/>: rewritten)
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs:
#     target/test-classes), where javac and surefire find them;
#  2. runs Debian's aapt (AAPT1) once over the app's res + every AAR's res, giving
#     R.java for the app package and for every library package that has resources
#     (target/generated-sources/r) and the binary resources + assets (target/resources.ap_);
#  3. writes com/android/tools/test_config.properties, how Robolectric finds them.
# usage: android-res.sh <basedir> <targetdir> <android jar for aapt -I>
set -euo pipefail
BASE=$1 T=$2 AJAR=$3
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt unzip" >&2; exit 1; }
done

pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

explode() { # aar -> prints its exploded dir
  local a=$1 d=$T/aar/$(basename "$1" .aar)
  if [ ! -f "$d/.stamp" ] || [ "$a" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -d "$d/res" ]; then
      grep -rlZ --include='*.xml' '<id name=' "$d/res" \
        | xargs -0r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' || true
    fi
    touch "$d/.stamp"
  fi
  echo "$d"
}

readlist() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep . || true; }
mapfile -t MAIN < <(readlist "$T/aars.txt")
mapfile -t TEST < <(readlist "$T/aars-test.txt")

# 0 + 1. explode, classes
mkdir -p "$T/classes" "$T/test-classes"
dirs=()
for a in ${MAIN[@]+"${MAIN[@]}"}; do
  d=$(explode "$a"); dirs+=("$d")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
done
for a in ${TEST[@]+"${TEST[@]}"}; do
  d=$(explode "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/test-classes"; done
done



# 2. aapt: app res first (it wins), each AAR's res after it (--auto-add-overlay)
APP_PKG=$(pkg_of "$MANIFEST")
args=(-S "$RES")
pkgs=()
for d in ${dirs[@]+"${dirs[@]}"}; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  p=$(pkg_of "$d/AndroidManifest.xml")
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' ${pkgs[@]+"${pkgs[@]}"} | sort -u | paste -sd: -)
GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${args[@]}" -A "$ASSETS" -I "$AJAR" \
  ${extra:+--extra-packages "$extra"} -J "$GEN" -F "$T/resources.ap_"
# the app's sources hold their own Manifest.java (its permission constants)
rm -f "$GEN/${APP_PKG//.//}/Manifest.java"

# 3. Robolectric's build-system API: binary resources from the .ap_
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
