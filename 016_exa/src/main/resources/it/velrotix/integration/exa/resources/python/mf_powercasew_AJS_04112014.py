# PowerCASE session of the Exa node. The job writes the PowerCASE folder of the preferences into the assignment
# below. The steps note the case variables of CalcPageVars.txt and reload the case with them on the geometry (the
# morphed one of PowerDELTA where there is one) by the PowerCASE program, which writes the solver input
# new/cdifile.cdi; script_status.txt tells the job how it went.
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import kill_lbox
import orm_support


class PowerCaseSession(object):

    def __init__(self):
        self.powercase_path = r''

    def program(self):
        """The PowerCASE program: the launcher in the bin folder, on Windows the executable above the com folder."""
        if os.name == 'nt':
            return os.path.join(os.path.dirname(self.powercase_path), 'powercase.exe')
        return os.path.join(self.powercase_path, 'powercase.sh')

    def run(self):
        orm_support.run_steps(self, 'PowerCASE', ['powercase-get_equations.py', 'powercase-reload.py'])
        kill_lbox.kill('lbox.pid')


PowerCaseSession().run()
