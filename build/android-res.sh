#!/usr/bin/env bash
# Android resources for a Gradle-less Maven build (exec-maven-plugin, phase generate-sources).
# Input: the AARs that build/aar-classpath.groovy extracted to target/aar/<group>/<artifact>-<version>/,
#        listed nearest-dependency-first in target/aar/aars.txt.
#  1. copies each AAR's res/ and rewrites the few aapt2-only constructs that Debian's aapt (v1) rejects;
#  2. links app + library resources with aapt against the API 29 framework-res.apk, writing R.java for
#     the app package, every AAR package and any extra package (all with the same ids), and the binary
#     resource apk that Robolectric loads (target/android/resources.ap_).
# Usage: android-res.sh <basedir> <builddir> [extra packages, ':'-separated]
set -euo pipefail
BASE=$1; OUT=$2; EXTRA=${3:-}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install -y android-framework-res)" >&2; exit 1; }

RES=$OUT/android/lib-res
rm -rf "$RES"; mkdir -p "$RES"
S_ARGS=(); PKGS=()
while IFS= read -r d; do
  [ -n "$d" ] && [ -d "$d/res" ] || continue
  name=$(printf '%03d' $(( ${#S_ARGS[@]} / 2 )))_$(basename "$(dirname "$d")")_$(basename "$d")
  cp -R "$d/res" "$RES/$name"
  S_ARGS+=(-S "$RES/$name")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done < "$OUT/aar/aars.txt"
if [ ${#S_ARGS[@]} -gt 0 ]; then
  # <id name="x"/> (aapt2 syntax) -> <item type="id" name="x"/>
  find "$RES" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  # <attr format=".." name="android:x"/> in a declare-styleable re-defines a framework attr for aapt v1: drop the format
  find "$RES" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  # forward references to ids declared later in the same layout: aapt v1 needs @+id
  find "$RES" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
fi

GEN=$OUT/generated-sources/aapt
APK=$OUT/android/resources.ap_
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
IFS=: read -r -a EXTRA_ARR <<<"$EXTRA"
ALLPKGS=$(printf '%s\n' "${PKGS[@]}" "${EXTRA_ARR[@]}" | grep -v '^$' | sort -u | paste -sd: - || true)
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" ${ALLPKGS:+--extra-packages "$ALLPKGS"} \
  -F "$APK"
echo "android-res.sh: linked app + $(( ${#S_ARGS[@]} / 2 )) library res dirs; R classes: $(find "$GEN" -name R.java | wc -l)"
