#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources): android-res.sh BASEDIR BUILDDIR
#  1. unpacks every AAR copied by maven-dependency-plugin into target/aars/{main,test}/<name>/
#     and their classes.jar (+ libs/*.jar) into target/classes | target/test-classes
#  2. runs aapt (v1, Debian) over the app's res + every AAR's res -> target/aapt/resources.ap_
#     and R classes for every AAR package (--extra-packages) -> target/generated-sources/aapt
#  3. checks that src/main/java/<pkg>/R.java (hand-written) matches the ids aapt assigned
set -euo pipefail
BASE=$1; T=$2
APP_PKG=com.ralvetix.app
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# AAR resource folders that aapt v1 (linking against the API 29 framework) cannot compile; dropped.
EXCLUDE_RES=(
  "core-splashscreen-*/res/values-v31"   # android:windowSplashScreen* attrs are API 31
)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1=main|test  $2=classes dir
  local libs="$T/android-libs/$1" out="$T/aars/$1"
  mkdir -p "$out" "$2"
  for aar in "$libs"/*.aar; do
    [ -e "$aar" ] || continue
    local d="$out/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ] || [ "$0" -nt "$d/.done" ]; then  # fresh copy for the fix-ups below
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/META-INF/versions" "$2/module-info.class"
}
unpack main "$T/classes"
unpack test "$T/test-classes"

for pat in "${EXCLUDE_RES[@]}"; do
  # shellcheck disable=SC2086
  rm -rf "$T"/aars/main/$pat
done

# aapt v1 does not know the <id name=".."/> shorthand (aapt2 only): rewrite it to <item type="id" .../>
{ grep -l '<id name=' "$T"/aars/main/*/res/values*/*.xml || true; } | xargs -r sed -i 's|<id name=|<item type="id" name=|g'

# android:lStar is API 31, unknown to the API 29 framework aapt links against. In androidx.core's
# ColorStateListItem styleable, swap it for an app attr named android_lStar: R keeps the field
# ColorStateListItem_android_lStar that ColorStateListInflaterCompat reads (it is just never set).
sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$T"/aars/main/core-1.*/res/values/values.xml

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aars/main/*/; do
  d=${d%/}
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v "^$APP_PKG$" | paste -sd: -)

OUT="$T/aapt"; GEN="$T/generated-sources/aapt"
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/assets" "$GEN"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -A "$OUT/assets" \
  -J "$GEN" --output-text-symbols "$OUT" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"

# the app's own R is hand-written (src/main/java): keep aapt's copy only for the id check
APP_R="$GEN/${APP_PKG//.//}/R.java"
mv "$APP_R" "$OUT/R.java.generated"

# every id in the hand-written R.java must be the one aapt assigned (R.txt: "int TYPE NAME 0x7f...")
awk '
  FNR==NR { if ($1=="int") ids[$2" "$3]=$4; next }
  /static final class/ { t=$5 }
  /public static int/  { n=$4; v=$6; sub(/;.*/,"",v)
                         if (ids[t" "n]=="") { print "R.java: " t "." n " not in resource table"; bad=1 }
                         else if (tolower(ids[t" "n])!=tolower(v)) { print "R.java: " t "." n "=" v ", aapt gave " ids[t" "n]; bad=1 } }
  END { exit bad }' "$OUT/R.txt" "$BASE/src/main/java/${APP_PKG//.//}/R.java"
echo "aapt: $(unzip -l "$OUT/resources.ap_" | tail -1 | awk '{print $2}') files in resources.ap_, R for $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages"
