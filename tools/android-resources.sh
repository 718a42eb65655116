#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX/Material AARs' classes on the
# class path (target/classes) and links the app's resources with theirs by Debian's aapt into
# target/resources.ap_ (read by Robolectric) and R.java files (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/r-txt"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/r-txt"
packages=()
res_args=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  work="$T/aar-x/$name"
  rm -rf "$work"; mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    res="$T/aar-res/$name"
    cp -r "$work/res" "$res"
    find "$res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    find "$res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
      s{(<declare-styleable.*?</declare-styleable>)}{ my $b=$1; $b =~ s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g; $b =~ s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $b }gse;
    ' {} +
    find "$res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/aar" "$T/aar-x"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  --output-text-symbols "$T/r-txt" -F "$T/resources.ap_"
