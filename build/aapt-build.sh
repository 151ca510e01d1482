#!/usr/bin/env bash
# Turns the AAR dependencies that Maven resolved (but puts on no class path) into
#  - classes: each AAR's classes.jar (and libs/*.jar) unzipped into target/classes
#    (compile/runtime-scope AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor),
#    directories that Maven already puts on the compile / test class paths;
#  - resources: one run of Debian's aapt (v1) over the app's res + every AAR's res, giving
#    target/resources.ap_ (read by Robolectric) and R.java for the app and every library package
#    (target/generated-sources/aapt, a source root by build-helper).
# Usage: aapt-build.sh BASEDIR BUILDDIR        (exec-maven-plugin runs it at generate-sources)
# Inputs: BUILDDIR/aar-main.classpath, BUILDDIR/aar-all.classpath (dependency:build-classpath, includeTypes=aar)
set -euo pipefail
base=$1
out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }
fw_api=${ANDROID_FRAMEWORK_API:-29}   # API level of Debian's framework-res.apk (android-framework-res 10.0.0)

# The sources to build: src/main/java less the files listed in build/not-built.txt (the files that
# do not compile yet; the list only shrinks). Maven's source directory is BUILDDIR/built-java.
built=$out/built-java
rm -rf "$built"; cp -r "$base/src/main/java" "$built"
not_built=${NOT_BUILT:-$base/build/not-built.txt}   # NOT_BUILT=/dev/null builds every file
if [ -f "$not_built" ]; then
  sed -e 's/#.*//' -e '/^[[:space:]]*$/d' "$not_built" | while read -r f; do rm -f "$built/$f"; done
fi

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }   # build-classpath file -> one path a line, Maven order
mapfile -t main_aars < <(split "$out/aar-main.classpath")
mapfile -t all_aars < <(split "$out/aar-all.classpath")

aardir=$out/aar
mkdir -p "$aardir" "$out/classes" "$out/test-classes"

# Unzip an AAR once into target/aar/NAME (our own copy, patched for aapt v1), its jars into $2.
explode() {
  local aar=$1 dest=$2 name dir j
  name=$(basename "$aar" .aar)
  dir=$aardir/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class"
    if [ -d "$dir/res" ]; then
      # aapt2-only syntax that aapt v1 rejects:
      #   <id name="x"/>                      -> <item type="id" name="x"/>
      #   <attr format="f" name="android:x"/> -> <attr name="android:x"/>   (re-declared framework attr)
      #   <dimen name="x">30%</dimen>         -> <item type="dimen" format="fraction" ...>  (material 1.6)
      find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
        s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;
        s{<dimen\s+name="([^"]+)">\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      ' {} +
      #   res dirs for API levels above framework-res.apk's (29) may name framework resources it lacks
      #   (@android:color/system_neutral1_1000 in material 1.6's values-v31): dropped, so Robolectric
      #   uses the unqualified ones there too
      for d in "$dir"/res/*-v[0-9]*; do
        [ -d "$d" ] || continue
        v=$(sed -n 's/.*-v\([0-9]*\)$/\1/p' <<< "$d")
        if [ -n "$v" ] && [ "$v" -gt "$fw_api" ]; then echo "aapt-build: dropping ${d#$aardir/}" >&2; rm -rf "$d"; fi
      done
      #   forward reference in a layout, "@id/y" before y's "@+id/y"      -> "@+id/y"
      find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    fi
    touch "$dir/.done"
  fi
  echo "$dir"
}

# The app's res is staged (copied) so that generated values files can sit beside it.
appres=$out/app-res
rm -rf "$appres"; cp -r "$base/src/main/res" "$appres"
app_package=$(grep -o 'package="[^"]*"' "$base/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
# google-services.json (beside the pom, where a Gradle app module keeps it) -> the string resources
# that the Google Services Gradle plugin would generate (google_app_id, google_api_key, project_id, ...)
if [ -f "$base/google-services.json" ]; then
  perl "$base/build/google-services.pl" "$base/google-services.json" "$app_package" > "$appres/values/google-services.xml"
fi

lib_res=()
packages=()
assets=$out/merged-assets
rm -rf "$assets"; mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"

declare -A is_main=()
lib_manifests=()
for aar in "${main_aars[@]}"; do
  is_main[$aar]=1
  dir=$(explode "$aar" "$out/classes")
  [ -f "$dir/AndroidManifest.xml" ] && lib_manifests+=("$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then lib_res+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then cp -rn "$dir/assets/." "$assets/"; fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # A library whose R class is hand-written in src/main/java keeps that one: aapt must not also
  # generate it (javac: duplicate class).
  if [ -n "$pkg" ] && [ ! -f "$base/src/main/java/${pkg//.//}/R.java" ]; then
    packages+=("$pkg")
  fi
done
for aar in "${all_aars[@]}"; do
  [ -n "${is_main[$aar]:-}" ] || explode "$aar" "$out/test-classes" >/dev/null
done

# Manifest merger (what AGP does): the libraries' components, permissions and meta-data join the app's
# manifest (Play services' com.google.android.gms.version meta-data, Firebase's ComponentDiscoveryService
# registrars, FirebaseInitProvider, ...). aapt and Robolectric both read the merged one.
merged_manifest=$out/merged-manifest/AndroidManifest.xml
"${JAVA_HOME:+$JAVA_HOME/bin/}java" "$base/build/ManifestMerger.java" \
  "$base/src/main/AndroidManifest.xml" "$merged_manifest" "${lib_manifests[@]}"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
asset_args=()
if [ -n "$(ls -A "$assets")" ]; then asset_args=(-A "$assets"); fi

run_aapt() {  # run_aapt RES_DIR OUT_JAVA_DIR [more aapt args]
  local res=$1 java=$2; shift 2
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$merged_manifest" \
    -S "$res" "${lib_res[@]}" "${asset_args[@]}" \
    -I "$fw" -J "$java" --extra-packages "$extra" "$@"
}

# Fixed ids from <public> declarations (res/values/public.xml). aapt v1 insists that type 0x01 be
# 'attr' or empty ("First type is not attr!"), and gives every type without a <public> entry the
# lowest free type id, starting at 0x01. So when public.xml pins attr elsewhere (0x7f04....), every
# other type present must be pinned too, away from 0x01: a first aapt pass (without public.xml)
# lists the types present, and one <public> per unpinned type goes to values/public-types.xml.
publics=$(cat "$appres"/values/public*.xml 2>/dev/null || true)
disc=$out/aapt-discovery
key=$( { cat "$out/aar-main.classpath"; find "$base/src/main/res" "$base/google-services.json" -type f 2>/dev/null | sort | xargs sha1sum; } | sha1sum | cut -d' ' -f1)
if grep -q '<public ' <<< "$publics" && [ "$(cat "$disc/key" 2>/dev/null)" = "$key" ]; then
  cp "$disc/public-types.xml" "$appres/values/public-types.xml"     # same inputs: same types, skip the pass
elif grep -q '<public ' <<< "$publics"; then
  rm -rf "$disc"; mkdir -p "$disc/java" "$disc/res-public"
  mv "$appres"/values/public*.xml "$disc/res-public/"
  run_aapt "$appres" "$disc/java" --output-text-symbols "$disc" >/dev/null
  mv "$disc/res-public/"* "$appres/values/"
  # type -> pinned type id, from the app's public.xml
  declare -A pinned=() used=()
  while read -r t id; do pinned[$t]=$id; used[$id]=1; done < <(
    perl -ne 'print "$1 ", hex($2) >> 16 & 0xff, "\n" while /<public\s+type="([^"]+)"[^>]*\sid="0x([0-9a-fA-F]+)"/g' <<< "$publics" | sort -u)
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<!-- generated by aapt-build.sh: one pinned entry per resource type, so that type 0x01 stays empty -->'
    echo '<resources>'
    next=2
    while read -r t name; do
      [ -n "${pinned[$t]:-}" ] && continue
      while [ -n "${used[$next]:-}" ]; do next=$((next + 1)); done
      used[$next]=1
      printf '    <public type="%s" name="%s" id="0x7f%02x0000" />\n' "$t" "$name" "$next"
    done < <(awk '$2 != "styleable" && !seen[$2]++ { print $2, $3 }' "$disc/R.txt")
    echo '</resources>'
  } > "$appres/values/public-types.xml"
  cp "$appres/values/public-types.xml" "$disc/public-types.xml"
  echo "$key" > "$disc/key"
fi

gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
run_aapt "$appres" "$gen" --output-text-symbols "$out" -F "$out/resources.ap_"
echo "aapt-build: $(grep -c . "$out/R.txt") symbols; ${#main_aars[@]} AARs ($(( ${#lib_res[@]} / 2 )) with res), R.java for the app + $(tr ':' '\n' <<< "$extra" | wc -l) library packages; $out/resources.ap_"
