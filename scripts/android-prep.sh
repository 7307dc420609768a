#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin): stages the sources that compile, unpacks the AARs,
# runs Debian's aapt over src/main/res and the AARs' res, and writes the other R packages and the
# resource holder classes (app.resources.LayoutRes ...) as classes that extend flipboard.app.R's.
set -euo pipefail
BASE=$1; TARGET=$2; AARS=$TARGET/aars; GEN=$TARGET/generated-sources/aapt; CLASSES=$TARGET/classes
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$CLASSES" "$GEN" "$AARS"

# 0. the staged sources: src/main/java less src/main/out-list.txt (files that don't compile yet)
STAGE=$TARGET/staged-src
rm -rf "$STAGE"; mkdir -p "$STAGE"
cp -r "$BASE/src/main/java/." "$STAGE/"
if [ -f "$BASE/src/main/out-list.txt" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/src/main/out-list.txt" | while read -r f; do
    [ -n "$f" ] && rm -f "$STAGE/$f"
  done
fi

# 1. unzip and patch each AAR once
for f in "$TARGET"/aar-files/*.aar; do
  [ -f "$f" ] || continue
  d="$AARS/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; rm -f "$TARGET/.aar-classes.stamp"
    unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
done

# 2. AAR classes into target/classes
stamp=$TARGET/.aar-classes.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$AARS" -name '*.jar' -newer "$stamp" -print -quit)" ]; then
  for j in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES"; done
  touch "$stamp"
fi

# 3. aapt
res_args=(-S "$BASE/src/main/res"); pkgs=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1); [ -n "$p" ] && pkgs+=("$p")
done
[ -f "$BASE/src/main/r-packages.txt" ] && while read -r p; do [ -n "$p" ] && pkgs+=("$p"); done < "$BASE/src/main/r-packages.txt"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
assets_args=(); [ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" -J "$GEN" --custom-package "$APP_PKG" "${assets_args[@]}" -F "$TARGET/resources.ap_"
find "$GEN" -name R.java -exec sed -i -E 's#^([[:space:]]*public static (final )?int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);)#\1 public static \2int ColorStateListItem_android_lStar = \3;#' {} +

# 4. the other R packages and the holders extend the app's R classes
APP_R="$GEN/${APP_PKG//.//}/R.java"
sed -i -E 's/^    public static final class ([a-zA-Z_0-9]+) \{/    public static class \1 {/' "$APP_R"
types=$(sed -n -E 's/^    public static class ([a-zA-Z_0-9]+) \{/\1/p' "$APP_R")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$APP_PKG" ] && continue
  f="$GEN/${p//.//}/R.java"; mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"; echo "  private R() {}"
    for t in $types; do echo "  public static final class $t extends $APP_PKG.R.$t {}"; done; echo "}"; } > "$f"
done
if [ -f "$BASE/src/main/r-holders.txt" ]; then
  while read -r cls t; do
    [ -z "$cls" ] && continue
    grep -qx "$t" <<< "$types" || continue   # R has no such type until a resource of it exists
    p=${cls%.*}; n=${cls##*.}; f="$GEN/${p//.//}/$n.java"; mkdir -p "$(dirname "$f")"
    echo "package $p; public class $n extends $APP_PKG.R.$t { protected $n() {} }" > "$f"
  done < "$BASE/src/main/r-holders.txt"
fi
