# PowerDELTA step: saves the model's frame (the .frm file of the model) as the study frame study.frm.
import glob

from copy_tool import copy
from orm_support import StepError

frames = [f for f in sorted(glob.glob('*.frm')) if f not in ('study.frm', 'morphed.frm')]
if not frames:
    raise StepError('The model has no .frm frame')
copy(frames[0], 'study.frm')
