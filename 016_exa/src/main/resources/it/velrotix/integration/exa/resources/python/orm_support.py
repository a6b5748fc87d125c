# Support of the Exa node's PowerDELTA and PowerCASE sessions: runs their steps and the tool programs and writes
# script_status.txt for the job: "<tool> done", or "error" and the reason.
import runpy
import subprocess

from last_line import last_line


class StepError(Exception):
    pass


def run_program(command):
    """Runs a tool program; a failure raises StepError with the last line of its errors."""
    done = subprocess.run(command, stderr=subprocess.PIPE, universal_newlines=True)
    if done.returncode != 0:
        raise StepError(last_line(done.stderr) or '%s ended with %d' % (command[0], done.returncode))


def run_steps(session, label, steps):
    """Runs each step script with the session, until one fails."""
    try:
        for step in steps:
            print('%s: %s' % (label, step))
            runpy.run_path(step, {'session': session})
        lines = ['%s done' % label]
    except (StepError, OSError) as error:
        lines = ['error', str(error)]
    with open('script_status.txt', 'w') as out:
        out.write('\n'.join(lines) + '\n')
