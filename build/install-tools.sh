#!/usr/bin/env bash
# Installs Debian's aapt and android-framework-res, which build/resources.sh uses, when missing.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
