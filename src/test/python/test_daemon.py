"""The daemon against stubs/sensor.py and stubs/controller.py, everything on 127.0.0.1."""
import json
import os
import select
import shutil
import subprocess
import sys
import tempfile
import time
import unittest
import xmlrpc.client

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..")
DAEMON = os.path.join(ROOT, "src/main/resources/com/ur/urcap/ATI_FT/impl/daemon/example_control_loop2.py")
LOAD = [10, -5, 2, 0.5, 0, -0.25]


class DaemonTest(unittest.TestCase):
    def setUp(self):
        folder = tempfile.mkdtemp()
        self.addCleanup(shutil.rmtree, folder)
        self.usb = os.path.join(folder, "usb")
        os.mkdir(self.usb)
        shutil.copy(DAEMON, folder)
        self.sensor = self.start(os.path.join(ROOT, "stubs/sensor.py"), *map(str, LOAD))
        self.controller = self.start(os.path.join(ROOT, "stubs/controller.py"), stdout=subprocess.PIPE, bufsize=0)
        self.addCleanup(self.controller.stdout.close)
        self.start(os.path.join(folder, os.path.basename(DAEMON)), env=dict(os.environ, FT_USB_ROOT=self.usb))
        self.daemon = xmlrpc.client.ServerProxy("http://127.0.0.1:40404/RPC2")
        for _ in range(50):
            try:
                self.daemon.is_running()
                break
            except ConnectionError:
                time.sleep(0.1)

    def start(self, script, *args, **options):
        process = subprocess.Popen([sys.executable, script, *args], **options)
        self.addCleanup(process.wait)
        self.addCleanup(process.terminate)
        return process

    def controller_prints(self, wrench):
        deadline = time.time() + 5
        while select.select([self.controller.stdout], [], [], max(0, deadline - time.time()))[0]:
            if all(abs(a - b) < 1e-6 for a, b in zip(json.loads(self.controller.stdout.readline()), wrench)):
                return True
        return False

    def stream(self):
        self.assertEqual(self.daemon.set_sensor_address("127.0.0.1", "115200"), "127.0.0.1")
        self.assertTrue(self.daemon.start_streaming())
        self.assertTrue(self.daemon.is_running())
        self.assertTrue(self.controller_prints(LOAD))

    def test_sensor_address_answered_only_when_the_sensor_answers(self):
        self.assertEqual(self.daemon.set_sensor_address("127.0.0.1", "115200"), "127.0.0.1")
        self.sensor.terminate()
        self.sensor.wait()
        self.assertEqual(self.daemon.set_sensor_address("127.0.0.1", "115200"), "")

    def test_streaming_carries_the_load_and_bias_zeroes_it(self):
        self.stream()
        self.assertTrue(self.daemon.bias_sensor())
        self.assertTrue(self.controller_prints([0] * 6))

    def test_communication_error_stops_streaming_unless_overridden(self):
        self.assertTrue(self.daemon.override_communication_error_stop(True))
        self.stream()
        self.sensor.terminate()
        time.sleep(2.5)
        self.assertTrue(self.daemon.is_running())
        self.daemon.override_communication_error_stop(False)
        time.sleep(2)
        self.assertFalse(self.daemon.is_running())

    def test_copy_log_file_needs_a_stick(self):
        self.assertFalse(self.daemon.copy_log_file())
        os.mkdir(os.path.join(self.usb, "stick"))
        self.assertTrue(self.daemon.copy_log_file())
        self.assertTrue(os.path.exists(os.path.join(self.usb, "stick", "ft_daemon.log")))


if __name__ == "__main__":
    unittest.main()
