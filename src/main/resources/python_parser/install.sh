#!/bin/sh
# install.sh <python> <pip>: makes the virtual environment (./venv) the Python helpers run in.
# They need only the standard library, so nothing is installed into it.
PYTHON="$1"
if [ ! -f venv/bin/activate ]; then
    "$PYTHON" -m venv venv || exit 1
fi
exit 0
