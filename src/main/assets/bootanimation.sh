#!/system/bin/sh
# Written with its paths filled in by ActivityMain (Pusco units) and run from the static scripts at
# boot: installs the staged boot animation once, then removes itself.
if [ -f "${SOURCE_FILE}" ]; then
    mount -o rw,remount /system
    cp "${SOURCE_FILE}" "${TARGET_FILE}" && chmod 644 "${TARGET_FILE}"
    mount -o ro,remount /system
    rm -f "${SOURCE_FILE}"
fi
rm -f "${SCRIPT_FILE}"
