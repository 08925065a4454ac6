#!/bin/bash
# Prepares a clean Debian machine (as root): aapt, the framework resources, MariaDB with the ERP tables.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v mariadb >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res mariadb-server
fi
service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS tsd_db CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'tsd_user'@'localhost' IDENTIFIED BY 'tsd_pass';
CREATE USER IF NOT EXISTS 'tsd_user'@'127.0.0.1' IDENTIFIED BY 'tsd_pass';
GRANT ALL ON tsd_db.* TO 'tsd_user'@'localhost';
GRANT ALL ON tsd_db.* TO 'tsd_user'@'127.0.0.1';"
mariadb tsd_db < stubs/erp.sql
