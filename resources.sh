# Unpacks the AARs into the class path and compiles src/main/res with Debian's aapt into R.java files
# and target/resources.ap_. $1 is the flavor (NORMAL, GOLF or BIZ): it picks the manifest package.
set -e
case "${1:-NORMAL}" in
  GOLF) pkg=jp.co.dradania.exilimconnectforgolf ;;
  BIZ) pkg=jp.co.dradania.exilimconnectforbiz ;;
  *) pkg=jp.co.dradania.exilimconnect ;;
esac
t=target; mkdir -p $t/generated-sources/r $t/classes $t/aar
res=(); pk=(jp.dradania.box3dtool)
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar); mkdir -p $d; unzip -o -q $a -d $d
  [ -f "$d/classes.jar" ] && unzip -o -q $d/classes.jar -d $t/classes -x 'META-INF/*'
  # framework-res.apk (API 29) lacks android:lStar, which newer libraries name: drop it
  [ -d "$d/res" ] && grep -rlZ 'android:lStar' "$d/res" | xargs -0r sed -i -E '/<attr name="android:lStar"/d; s/ android:lStar="[^"]*"//g'
  # and its aapt takes an id only as <item type="id">
  [ -d "$d/res" ] && grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g'
  if [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    # androidx.viewpager's R is a source file of the project
    [ "$p" != androidx.viewpager ] && pk+=("$p")
  fi
done
extra=$(IFS=:; echo "${pk[*]}")
# Robolectric reads the manifest with the flavor's package
sed "s/package=\"jp.co.dradania.exilimconnect\"/package=\"$pkg\"/" src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml --rename-manifest-package $pkg -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package jp.co.dradania.exilimconnectnext --extra-packages "$extra" -F $t/resources.ap_ & pids=($!)
# The golf and biz flavors' manifests and resources beside them, for tests that run as the golf or
# biz app in any build (GolfTestRunner, BizTestRunner): the same resources (so the same R) under the
# flavor's package
for f in golf biz; do
  g=$t/flavors/$f; mkdir -p $g
  sed "s/package=\"jp.co.dradania.exilimconnect\"/package=\"jp.co.dradania.exilimconnectfor$f\"/" src/main/AndroidManifest.xml > $g/AndroidManifest.xml
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml --rename-manifest-package jp.co.dradania.exilimconnectfor$f \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $g/resources.ap_ & pids+=($!)
done
for p in "${pids[@]}"; do wait $p; done
# The native stand-ins in stubs/native, built for this machine with the JDK's JNI headers ($2: java.home);
# surefire puts target/native on java.library.path
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $t/native
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $t/native/lib$(basename $c .c).so $c -lm
done
