#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# every AAR dependency to target/aar/. It
#   1. unpacks each AAR and puts its classes.jar (and libs/*.jar) into target/classes, so that
#      kotlinc, javac, kapt and surefire all see the AAR classes;
#   2. compiles src/main/res plus every AAR's res/ with Debian's aapt into target/resources.ap_
#      and generates R.java for the AAR packages and for $EXTRA_R_PACKAGES;
#   3. drops a generated R.java where src/main/java has a hand-written one, after checking that
#      every id in the hand-written one that names a compiled resource is the id aapt assigned (pin
#      them in res/values/public.xml; resources that nothing uses are not written);
#   4. writes com/android/tools/test_config.properties, which tells Robolectric where the
#      manifest and the compiled resources are.
# Usage: android-resources.sh BASEDIR BUILD_DIR "EXTRA_R_PACKAGES (colon-separated, may be empty)"
set -euo pipefail
BASE=$1 BUILD=$2 EXTRA_R_PACKAGES=${3:-}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res (API 29)
AAR=$BUILD/aar GEN=$BUILD/generated-sources/aapt CLASSES=$BUILD/classes SYMBOLS=$BUILD/aapt-symbols
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. unpack the AARs; their classes go into target/classes
rm -rf "$GEN" "$SYMBOLS"; mkdir -p "$GEN" "$SYMBOLS" "$CLASSES"
res_args=() r_packages=()
for f in "$AAR"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$CLASSES" || [ $? -eq 1 ]    # 1: only warnings (an empty classes.jar)
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) predates two things that AARs built with aapt2 contain:
    # <id name="x"/> (write it as <item type="id" name="x"/>) and the API 31 attribute android:lStar,
    # which the API 29 framework-res.apk lacks (androidx.core declares it in a styleable; a local
    # attribute named android_lStar keeps the R field R.styleable.ColorStateListItem_android_lStar).
    { grep -rlE '<id name=|"android:lStar"' "$d/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    res_args+=(-S "$d/res")
  fi
  # an R class is needed for every AAR that has resource symbols of its own
  if [ -s "$d/R.txt" ]; then
    r_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -n "$EXTRA_R_PACKAGES" ] && r_packages+=(${EXTRA_R_PACKAGES//:/ })
rm -rf "$CLASSES/META-INF/MANIFEST.MF" "$CLASSES/META-INF/versions" "$CLASSES/module-info.class"
extra=$(printf '%s\n' "${r_packages[@]}" | sort -u | paste -sd: -)

# 2. compile the resources: app first, the AARs as overlays below it
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" --extra-packages "$extra" --output-text-symbols "$SYMBOLS" \
  -F "$BUILD/resources.ap_"

# 3. hand-written R.java wins over the generated one, if its ids are the ones aapt assigned
for gen_r in $(cd "$GEN" && find . -name R.java | sed "s|^\./||"); do
  own="$BASE/src/main/java/$gen_r"
  [ -f "$own" ] || continue
  awk -v own="$own" '
    function num(s,   i, n, c) {            # "0x7f120063" or "2131886179" -> number (mawk has no strtonum)
      if (s !~ /^0x/) return s + 0
      n = 0; s = tolower(substr(s, 3))
      for (i = 1; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
      return n
    }
    FNR == NR { if ($1 == "int") ids[$2 "/" $3] = num($4); next }        # aapt R.txt: int TYPE NAME ID
    /class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    /static +(final +)?int +[A-Za-z0-9_]+ *= *[0-9]/ {
      line = $0; sub(/.*int +/, "", line); split(line, kv, /[ =;]+/); key = type "/" kv[1]
      if (!(key in ids)) next
      if (ids[key] != num(kv[2])) {
        printf "%s: %s is %s, aapt gave %d: pin it in res/values/public.xml\n", own, key, kv[2], ids[key] > "/dev/stderr"; bad = 1 }
    }
    END { exit bad }' "$SYMBOLS/R.txt" "$own"
  rm "$GEN/$gen_r"
done

# 4. Robolectric's build-system API: where the manifest and the resource APK are
mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
PROPS
