#!/usr/bin/env python3
"""Force/torque sensor daemon: serves the URCap over XML-RPC on 127.0.0.1:40404, reads the sensor
over RDT (UDP) and writes its wrench to the controller's RTDE input external_force_torque."""
import logging
import os
import shutil
import signal
import socket
import struct
import sys
import threading
from xmlrpc.server import SimpleXMLRPCServer, resolve_dotted_attribute

LOG_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "ft_daemon.log")
RDT_PORT = 49152
CONTROLLER = ("127.0.0.1", 30004)
STOP, START, BIAS = 0x0000, 0x0002, 0x0042
COUNTS_PER_UNIT = 1000000.0

logging.basicConfig(filename=LOG_FILE, level=logging.INFO, format="%(asctime)s %(levelname)s %(message)s")
log = logging.getLogger("ft_daemon")


class Daemon:
    def __init__(self):
        self.address = None
        self.baud = None
        self.running = False
        self.override = False
        self.commands = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)

    def _dispatch(self, method, params):
        log.info("%s%r", method, params)
        try:
            return resolve_dotted_attribute(self, method, False)(*params)
        except Exception:
            log.exception("%s failed", method)
            raise

    def _rdt(self, command, count=0, sock=None):
        if self.address:
            (sock or self.commands).sendto(struct.pack(">HHI", 0x1234, command, count), (self.address, RDT_PORT))

    def set_sensor_address(self, address, baud):
        self.address, self.baud = address, baud
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as sock:
            sock.settimeout(1)
            try:
                self._rdt(START, 1, sock)
                sock.recv(36)
                return address
            except OSError as error:
                log.error("no record from the sensor at %s: %s", address, error)
                return ""

    def is_running(self):
        return self.running

    def start_streaming(self):
        if not self.running:
            self.running = True
            threading.Thread(target=self._stream, daemon=True).start()
        return True

    def override_communication_error_stop(self, flag):
        self.override = flag
        return True

    def bias_sensor(self):
        self._rdt(BIAS)
        return True

    def copy_log_file(self):
        try:
            stick = min(entry.path for entry in os.scandir(os.environ.get("FT_USB_ROOT", "/media")) if entry.is_dir())
            shutil.copy(LOG_FILE, stick)
            return True
        except (OSError, ValueError) as error:
            log.error("log not copied: %s", error)
            return False

    def _stream(self):
        sensor = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sensor.settimeout(1)
        try:
            with socket.create_connection(CONTROLLER) as rtde, rtde.makefile("rb") as answers:
                def send(kind, payload=b""):
                    rtde.sendall(struct.pack(">HB", len(payload) + 3, ord(kind)) + payload)

                def request(kind, payload=b""):
                    send(kind, payload)
                    size, answered = struct.unpack(">HB", answers.read(3))
                    body = answers.read(size - 3)
                    if answered != ord(kind) or body[:1] == b"\0" or b"IN_USE" in body or b"NOT_FOUND" in body:
                        raise IOError("the controller refused " + kind)
                    return body

                request("V", struct.pack(">H", 2))
                recipe = request("I", b"external_force_torque")[0]
                request("S")
                self._rdt(START, 0, sensor)
                try:
                    while True:
                        try:
                            record = sensor.recv(36)
                        except socket.timeout:
                            log.error("communication error: no record from the sensor for 1 s")
                            if self.override:
                                continue
                            break
                        wrench = [counts / COUNTS_PER_UNIT for counts in struct.unpack(">3I6i", record)[3:]]
                        send("U", struct.pack(">B6d", recipe, *wrench))
                finally:
                    self._rdt(STOP, 0, sensor)
                    request("P")
        except Exception:
            log.exception("streaming stopped")
        finally:
            sensor.close()
            self.running = False


def main():
    daemon = Daemon()

    def terminate(signum, frame):
        log.info("daemon stopped")
        daemon._rdt(STOP)
        sys.exit(0)

    signal.signal(signal.SIGTERM, terminate)
    server = SimpleXMLRPCServer(("127.0.0.1", 40404), logRequests=False)
    server.register_instance(daemon)
    log.info("daemon started")
    server.serve_forever()


if __name__ == "__main__":
    main()
