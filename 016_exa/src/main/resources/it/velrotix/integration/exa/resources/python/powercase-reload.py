# PowerCASE step: reloads the model's case (.case) with the variables on the geometry (morphed.frm of PowerDELTA,
# else the model's frame) by the PowerCASE program, which writes the solver input new/cdifile.cdi.
import glob
import os

from orm_support import StepError, run_program

cases = sorted(glob.glob('*.case'))
frames = ['morphed.frm'] if os.path.exists('morphed.frm') else sorted(glob.glob('*.frm'))
if not cases or not frames:
    raise StepError('The model has no .case case or no .frm frame')
run_program([session.program(), '-case', cases[0], '-vars', 'CalcPageVars.txt', '-geometry', frames[0],
    '-out', os.path.join('new', 'cdifile.cdi')])
