#!/bin/sh
# export.sh <python> -d <application folder> -e <export folder> -s <site_packages.json>
# The DOT export of the imports of a Python application (exporter.py).
PYTHON="$1"
shift
exec "$PYTHON" "$(dirname "$0")/exporter.py" "$@"
