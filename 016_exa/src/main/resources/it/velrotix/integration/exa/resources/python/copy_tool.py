# Copies a file of the job directory (a model, a geometry) under another name.
import shutil


def copy(source, target):
    shutil.copyfile(source, target)
    print('copied %s to %s' % (source, target))
