#!/usr/bin/env bash
# Makes the files of the stand-in update site in DIR from the build (`mvn package`, then
# install.sh, whose builder jar it packs). Serve DIR with `python3 -m http.server --bind
# 127.0.0.1 8765`. The site's config.ini is the installation's with the keys of site.ini;
# JRE_VERSION (default 17, the installation's own) sets its jre.version.
set -e
site=$(mkdir -p "${1:?usage: make.sh DIR}" && cd "$1" && pwd)
cd "$(dirname "$0")/../.."
version=${JRE_VERSION:-17}
jre=jre$version
dir=$site/linux/gtk/$(uname -m)
mkdir -p "$dir/configuration" "$dir/plugins" "$site/xulrunner/24.0/linux/gtk/x86_64" \
    "$site/jre/linux/gtk/x86_64" target/site-jre/$jre/lib target/site-xul/xulrunner
cat src/main/install/configuration/config.ini stubs/update-site/site.ini \
    | sed "s/@ARCH@/$(uname -m)/; s/@JRE_VERSION@/$version/" > "$dir/configuration/config.ini"
java -cp "$(cat target/classpath.txt)" stubs/update-site/Pack.java target/builder.jar \
    "$dir/plugins/com.syvifen.builder_1.0.0.jar.pack.gz"
cp -r stubs/jre/bin target/site-jre/$jre/
cp "$dir/plugins/com.syvifen.builder_1.0.0.jar.pack.gz" target/site-jre/$jre/lib/rt.jar.pack.gz
(cd target/site-jre && jar cfM "$site/jre/linux/gtk/x86_64/$jre.packed.zip" $jre)
echo "xulrunner 24.0 (stand-in)" > target/site-xul/xulrunner/README
jar cfM "$site/xulrunner/24.0/linux/gtk/x86_64/xulrunner.zip" -C target/site-xul xulrunner
cp src/main/resources/webdata.png "$site/upgrade.png"
