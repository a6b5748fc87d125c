# Ends a tool process left running by a session, the one whose id the pid file holds (none without the file).
import os
import signal


def kill(pid_file):
    if os.path.exists(pid_file):
        try:
            os.kill(int(open(pid_file).read().strip()), signal.SIGTERM)
        except (ValueError, OSError):
            pass
        os.remove(pid_file)
