#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin:copy-dependencies put in
#   $AAR_FILES/main (compile/runtime scope) and $AAR_FILES/test (test scope),
# runs aapt (Debian package `aapt`, v10) over the app's res/ plus every library res/,
# writes R.java for the app package and for each library package (--extra-packages),
# writes the binary resource package ($RES_APK, read by Robolectric), and extracts
# the libraries' classes.jar (+ libs/*.jar) into $CLASSES (main) or $TEST_CLASSES (test).
#
# Env (all set by the pom): BUILD_DIR MANIFEST RES_DIR ASSETS_DIR FRAMEWORK_RES R_DIR
#   RES_APK CLASSES TEST_CLASSES RES_ORDER (space-separated groupId.artifactId names whose res/ go first,
#   dependents before their dependencies) AAPT JAVA_HOME_DIR
set -euo pipefail
JAR="$JAVA_HOME_DIR/bin/jar"
AAR_FILES="$BUILD_DIR/aar-files"
AAR_DIR="$BUILD_DIR/aar"

unpack() { # $1 = main|test
  local f n d
  shopt -s nullglob
  for d in "$AAR_DIR/$1"/*/; do   # drop unpacked AARs that are no longer dependencies
    [ -f "$AAR_FILES/$1/$(basename "$d").aar" ] || rm -rf "$d"
  done
  for f in "$AAR_FILES/$1"/*.aar; do
    n=$(basename "$f" .aar); d="$AAR_DIR/$1/$n"
    if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && "$JAR" xf "$f")
      touch "$d/.stamp"
    fi
  done
}
extract_classes() { # $1 = main|test, $2 = destination directory
  local d j
  mkdir -p "$2"
  for d in "$AAR_DIR/$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && "$JAR" xf "$j" && rm -rf META-INF/MANIFEST.MF)
    done
  done
  return 0
}
has_res() { [ -d "$1/res" ] && [ -n "$(find "$1/res" -type f -print -quit)" ]; }

unpack main
unpack test

# Resource directories: app first (first -S wins), then RES_ORDER, then any other library with res/.
S_ARGS=(-S "$RES_DIR")
PKGS=()
declare -A seen=()
add_lib() {
  local d="$AAR_DIR/main/$1"
  [ -n "${seen[$1]:-}" ] && return 0
  seen[$1]=1
  if [ -d "$d" ] && has_res "$d"; then
    S_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
for n in $RES_ORDER; do add_lib "$n"; done
for d in "$AAR_DIR/main"/*/; do add_lib "$(basename "$d")"; done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
A_ARGS=()
[ -d "$ASSETS_DIR" ] && A_ARGS=(-A "$ASSETS_DIR")
echo "aapt: -S order: ${S_ARGS[*]}"
echo "aapt: --extra-packages $EXTRA"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -J "$R_DIR" --extra-packages "$EXTRA" -F "$RES_APK"

extract_classes main "$CLASSES"
extract_classes test "$TEST_CLASSES"
