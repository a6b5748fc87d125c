# PowerDELTA session of the Exa node. The job writes the tolerance, the PowerDELTA folder of the preferences and the
# run number (the design) into the three assignments below. The steps save the model's frame as the study frame,
# note the run number, morph the frame with the scale factors of DELTA_ScaleFactors.txt by the PowerDELTA program and
# export the morphed geometry; script_status.txt tells the job how it went.
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import kill_lbox
import orm_support


class PowerDeltaSession(object):

    def __init__(self):
        self.orm_tolerance_criterion = 0.0
        self.powerdelta_path = r''
        self.orm_run_number = r''

    def program(self):
        """The PowerDELTA program: the launcher in the bin folder, on Windows the executable above the com folder."""
        if os.name == 'nt':
            return os.path.join(os.path.dirname(self.powerdelta_path), 'powerdelta.exe')
        return os.path.join(self.powerdelta_path, 'powerdelta.sh')

    def run(self):
        orm_support.run_steps(self, 'PowerDELTA', ['powerdelta-1_Save_Study_Frame.py',
            'powerdelta-2_Run_Number_Script.py', 'powerdelta_update_morphing_geometry.py',
            'powerdelta-3_Import_NASTRAN.py'])
        kill_lbox.kill('lbox.pid')


PowerDeltaSession().run()
