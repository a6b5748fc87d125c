# The last line of a text that is not empty ('' for none): the reason a tool gives last.
def last_line(text):
    lines = [line for line in text.splitlines() if line.strip()]
    return lines[-1].strip() if lines else ''
